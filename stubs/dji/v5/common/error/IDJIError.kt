// Stand-in for the DJI Mobile SDK v5 error type (not served here).
package dji.v5.common.error

interface IDJIError {
    fun description(): String?
}

class DJIError(private val description: String?) : IDJIError {
    override fun description() = description
}
