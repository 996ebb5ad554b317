package B1

/** A response's body text, or the failure's message. */
class a_2(val b_3: Any?)
