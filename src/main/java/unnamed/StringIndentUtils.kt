package unnamed

import kotlin.text.StringsKt__IndentKt

public open class StringIndentUtils : StringsKt__IndentKt()
