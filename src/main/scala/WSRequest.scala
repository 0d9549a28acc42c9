/*
 * Extractor that matches HTTP requests carrying a WebSocket upgrade header.
 */
import akka.http.scaladsl.model.HttpRequest
import akka.http.scaladsl.model.ws.UpgradeToWebSocket

object WSRequest {
  def unapply(req: HttpRequest): Option[HttpRequest] = req.header[UpgradeToWebSocket].map(_ => req)
}
