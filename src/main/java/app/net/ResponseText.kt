package app.net

/** A response's body text, or the failure's message. */
class ResponseText(val text: String?)
