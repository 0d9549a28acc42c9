/*
 * Runs a local WebSocket server and prints HTML through a JavaFX WebView. Each incoming message
 * goes through jsonFlow, which gathers its text. process then parses that text as a ControlMessage
 * and either lists the printers or queues a print job. Jobs are (printer, html) pairs in the
 * shared jobs queue, which is touched only on the FX thread. The WebView loads the head job, and a
 * load-state listener prints it once loading succeeds, then loads the next one. reallyExit is the
 * shutdown path.
 */
import akka.actor.ActorSystem
import akka.http.scaladsl.Http
import akka.http.scaladsl.model.ws.{BinaryMessage, Message, TextMessage, UpgradeToWebSocket}
import akka.http.scaladsl.model.{HttpEntity, HttpMethods, HttpRequest, HttpResponse, Uri}
import akka.stream.ActorMaterializer
import akka.stream.scaladsl.{Flow, Sink}
import net.liftweb.json._

import scala.concurrent.duration._
import scala.concurrent.{Await, TimeoutException}
import scala.concurrent.Future
import scalafx.Includes._
import scalafx.application.Platform
import scalafx.application.JFXApp
import scalafx.print.PrinterJob
import scalafx.scene.Scene
import scalafx.scene.web.WebView

object WSPrint extends JFXApp {

  // With implicit exit off, closing the window does not stop the FX runtime, so reallyExit must
  // call Platform.exit itself.
  Platform.implicitExit = false

  val webView = new WebView()

  stage = new JFXApp.PrimaryStage {
    width = 400
    height = 600
    title = "WSPrinter at ws://localhost:9001/html"
    scene = new Scene {
      root = webView
    }
  }

  TrayManager.applySystemTray.apply(stage, reallyExit)

  /**
   * Shuts down the actor system first, so no more print requests arrive. It then removes the tray
   * icon and closes the stage before exiting the FX platform.
   */
  def reallyExit(msg: String): Unit = {
    println(msg)
    system.shutdown()
    TrayManager.unapplySystemTray()
    stage.close()
    Platform.exit()
  }

  implicit val system = ActorSystem()
  implicit val dispatcher = system.dispatcher
  implicit val fm = ActorMaterializer()

  /**
   * Only a GET to /html that carries a WebSocket upgrade is served; every other request gets a 400
   * reply.
   */
  val binding = Http().bindAndHandleSync({
    case WSRequest(req@HttpRequest(HttpMethods.GET, Uri.Path("/html"), _, _, _)) => handleWith(req, Flows.jsonFlow)
    case _: HttpRequest => HttpResponse(400, entity = HttpEntity("ERROR: Invalid websocket request"))
  }, interface = "localhost", port = 9001)

  try {
    // If binding takes longer than one second, the app shuts down through reallyExit.
    Await.result(binding, 1.second)
    println(stage.title.value.toString)
  } catch {
    case exc: TimeoutException =>
      reallyExit("WebSocketPrinter took to long to startup, shutting down")
  }

  def handleWith(req: HttpRequest, flow: Flow[Message, Message, akka.NotUsed]): HttpResponse = {
    req.header[UpgradeToWebSocket].get.handleMessages(flow)
  }

  object Flows {

    implicit val formats = DefaultFormats
    /**
     * Printer chosen by the latest print request, shared across connections.
     */
    var p = PrintHelper.defaultPrinter
    // print jobs, the first one loading (FX thread)
    val jobs = collection.mutable.Queue[(scalafx.print.Printer, String)]()

    /**
     * p is read before runLater, so a later request that changes p does not change this job's
     * printer. Loading starts only when the queue was empty; otherwise the load listener picks the
     * job up later.
     */
    def printHtml(toPrint: String): Unit = {
      val printer = p
      Platform.runLater {
        jobs.enqueue((printer, toPrint))
        if (jobs.size == 1)
          webView.engine.loadContent(toPrint)
      }
    }

    // The head job is dequeued even when no printer job could be opened, so later jobs still run.
    // For example, with A and B queued, A prints, A is dequeued, and then B loads.
    Platform.runLater(webView.engine.delegate.getLoadWorker.stateProperty.onChange { (_, _, state) =>
      if (state == javafx.concurrent.Worker.State.SUCCEEDED && jobs.nonEmpty) {
        val p = jobs.head._1
        val job = PrinterJob.createPrinterJob(p)
        if (job == null) println("ERROR: Can not open job on default printer") else {
          job.jobSettings.pageLayout = PrintHelper.mixZeroLayout(p)
          webView.engine.print(job)
          job.endJob
        }
        jobs.dequeue()
        if (jobs.nonEmpty) Platform.runLater(webView.engine.loadContent(jobs.head._2))
      }
    })

    private def ret(status: String, msg: String) = TextMessage.Strict(Serialization.write(StatusMessage(status, msg)))
      private def retOk(act: String, msg: String) = ret(s"OK=$act", msg)
      private def retEr(msg: String) = ret("ER", msg)

    /**
     * Synchronized because p is shared by every connection. The print action's params field is
     * itself a JSON string, parsed a second time. Any parse or extraction failure replies with
     * "Error parsing JSON".
     */
    def process(txt: String): TextMessage.Strict = synchronized {
      try {
        val m = parse(txt).extract[ControlMessage]
        val a = m.action
        a match {
          case "getPrinters" => retOk(a, Serialization.write(PrintHelper.allPrinters))
          case "print" =>
            val sap = parse(m.params).extract[SetAndPrint]
            p = PrintHelper.getPrinterByName(sap.printer)
            printHtml(sap.html)
            retOk(a, s"Using printer: ${p.name}")
          case _ => retEr("Undefined JSON action")
          }
      } catch {
        case _: Throwable => retEr("Error parsing JSON")
      }
    }

    def jsonFlow: Flow[Message, Message, akka.NotUsed] = Flow[Message]
      .mapAsync(1) {
        case tm: TextMessage.Streamed => {
          val future = tm.textStream.limit(100).completionTimeout(5 seconds).runFold("")(_ + _)
          future.map(TextMessage.Strict(_))
        }
        case m => Future.successful(m)
      }
      .collect {
        case TextMessage.Strict(txt) => process(txt)
        case bm: BinaryMessage =>
          // drain the binary stream so the connection is not stalled
          bm.dataStream.runWith(Sink.ignore)
          retEr("Not supported message type: Binary")
        case e => retEr(s"Not supported message type: $e")
      }

    case class ControlMessage(action: String, params: String)

    case class StatusMessage(status: String, message: String)

    case class SetAndPrint(printer: String, html: String)

  }

}
