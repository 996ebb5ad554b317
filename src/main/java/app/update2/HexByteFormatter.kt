package app.update2

/** A byte as two lower-case hex digits. */
class HexByteFormatter : (Byte) -> CharSequence {
    override fun invoke(value: Byte): CharSequence = "%02x".format(value)

    companion object {
        @JvmField val INSTANCE = HexByteFormatter()
    }
}
