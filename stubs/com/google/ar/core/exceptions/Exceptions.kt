// Stand-in for ARCore's exceptions (the AR device's SDK, not served here).
package com.google.ar.core.exceptions

open class UnavailableException(message: String? = null) : Exception(message)
class CameraNotAvailableException(message: String? = null) : Exception(message)
class NotYetAvailableException(message: String? = null) : Exception(message)
class SessionPausedException(message: String? = null) : IllegalStateException(message)
