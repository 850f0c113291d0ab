/*
 * Mutable holder of optional direct and indirect SourceBody values, with chainable setters that
 * return this and a JSON export.
 */
package unnamed

import org.json.JSONException
import org.json.JSONObject

class OutcomeSource(@JvmField var direct: SourceBody?, @JvmField var indirect: SourceBody?) {
    fun setDirect(direct: SourceBody?): OutcomeSource {
        this.direct = direct
        return this
    }

    fun setIndirect(indirect: SourceBody?): OutcomeSource {
        this.indirect = indirect
        return this
    }

    @Throws(JSONException::class)
    fun toJson(): JSONObject {
        val entries = JSONObject()
        // Null bodies are left out instead of written as JSON null, so with both null the result
        // is an empty object.
        if (direct != null) entries.put("direct", direct!!.toJson())
        if (indirect != null) entries.put("indirect", indirect!!.toJson())
        return entries
    }

    fun getDirect(): SourceBody? {
        return direct
    }

    fun getIndirect(): SourceBody? {
        return indirect
    }

    override fun toString(): String {
        return "OSOutcomeSource{" +
                "directBody=" + direct +
                ", indirectBody=" + indirect +
                '}'
    }
}
