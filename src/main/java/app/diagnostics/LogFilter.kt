/*
 * Decides which log lines count as key diagnostics, and masks credentials and URLs in lines before
 * they are uploaded or kept in the recent-log list.
 */
package app.diagnostics

import java.util.regex.Pattern

object LogFilter {
    // 去掉时间戳后以这些前缀开头的行视为关键日志
    val filterPrefixes = listOf(
        "delivery_state ",
        "delivery run ",
        "groupDetails ",
        "search_candidate ",
        "recipient_retry ",
        "device_recovery ",
        "groupIdentity ",
        "intoRoom ",
        "openSearch ",
        "customerGroup ",
        "sendMessage ",
        "send blocked:",
        "checkRoom()",
        "dealTitle:",
        "ROOM_TYPE:",
        "loadingPage:",
        "\u672a\u627e\u5230\u8f93\u5165\u6846",     // 未找到输入框
        "\u672a\u627e\u5230\u53d1\u9001\u6309\u94ae",     // 未找到发送按钮
        "\u975e\u804a\u5929\u623f\u95f4", // 非聊天房间
        "search_match",
        "target group mismatch",
    )

    fun isFilteredLine(line: String): Boolean {
        // Only lines that begin with an HH:mm:ss.SSS time and a space qualify. The prefix check
        // then looks past those 13 characters, so "12:00:01.250 intoRoom x" is tested as "intoRoom
        // x" and matches.
        if (!Pattern.compile("^\\d{2}:\\d{2}:\\d{2}\\.\\d{3} ").matcher(line).find()) return false
        return filterPrefixes.any { line.substring(13).startsWith(it) }
    }

    /**
     * Keeps the key name and replaces its value, including an optional bearer word, up to the next
     * space, comma or semicolon, so "password: abc" becomes "password=[redacted]". Each http or
     * https URL, up to whitespace, becomes [url].
     */
    fun redactSensitive(line: String): String {
        return line
            .replace(
                Regex("(?i)(token|secret|password|authorization|api[_-]?key)[\"']?\\s*[=:]\\s*(?:bearer\\s+)?[^ ,;]+"),
                "$1=[redacted]"
            )
            .replace(Regex("https?://[^\\s]+"), "[url]")
    }
}
