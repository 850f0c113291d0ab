package unnamed


public open class StringIndentUtils
