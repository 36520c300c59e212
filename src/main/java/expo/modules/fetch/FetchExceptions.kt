/*
 * Reports whether the error itself or any of its next three causes is an SSLException; a null
 * error gives false.
 */
package expo.modules.fetch

import javax.net.ssl.SSLException

internal fun talrilinFetchTLSFailure(error: Throwable?): Boolean {
  var current = error
  repeat(4) {
    if (current is SSLException) return true
    current = current?.cause
  }
  return false
}
