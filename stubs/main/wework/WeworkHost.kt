/*
 * Stand-in for WeChat Work, the host program the robot sends into; it is not rebuilt here.
 * Known groups are the lines of files/wework_groups.txt ("title", or "title<TAB>ms" for a group whose
 * confirmation takes that long); a send to one is recorded as a line of files/wework_sent.log, and a
 * send to any other group fails.
 */
package wework

import android.content.Context
import com.mitefen.helper.delivery.ExecutionDeadlineHolder
import java.io.File
import org.json.JSONObject

object WeworkHost {
    fun send(context: Context, groupTitle: String, commandJson: String): String {
        val groups = File(context.filesDir, "wework_groups.txt").takeIf { it.exists() }?.readLines().orEmpty()
            .associate { it.substringBefore('\t') to it.substringAfter('\t', "0").toLong() }
        val confirmMs = checkNotNull(groups[groupTitle]) { "group_not_found:$groupTitle" }
        val sentAt = System.currentTimeMillis()
        File(context.filesDir, "wework_sent.log").appendText("$sentAt\t$groupTitle\t${commandJson.replace('\n', ' ')}\n")
        // The task's deadline bounds the wait for the host's confirmation.
        ExecutionDeadlineHolder.sleep(confirmMs)
        return JSONObject().put("group", groupTitle).put("sentAt", sentAt).toString()
    }
}
