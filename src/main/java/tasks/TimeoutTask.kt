package tasks

import app.assistant.FieldRouteSessions
import com.weltarex.calllog.FieldRouteService

/**
 * The field-route watchdog: while the service records, it re-checks the session every
 * 30 s and stops recording once the session has expired or no longer runs.
 */
class TimeoutTask(private val service: FieldRouteService) : Runnable {
  override fun run() {
    if (FieldRouteSessions.isRunning(service, service.routeKey)) {
      service.handler.postDelayed(this, 30_000L)
    } else {
      service.stopRecording()
    }
  }
}
