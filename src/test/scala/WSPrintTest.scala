/*
 * Tests the WSPrint application end to end. It is started once on a background thread, and its
 * WebSocket server on port 9001 is checked for error replies, fragmented messages, rejection of
 * plain HTTP, PDF output and tray behaviour. Tests run in name order, so the tray test, which
 * exits the application, runs last.
 */
import java.awt.SystemTray
import java.io.File
import java.net.http.{HttpClient, WebSocket}
import java.net.{HttpURLConnection, Socket, URI, URL}
import java.util.concurrent.{LinkedBlockingQueue, TimeUnit}

import org.junit.Assert._
import org.junit.runners.MethodSorters
import org.junit.{BeforeClass, FixMethodOrder, Test}
import scalafx.application.Platform

object WSPrintTest {
  def serving = try { new Socket("localhost", 9001).close(); true } catch { case _: Exception => false }

  /**
   * Polls cond up to 200 times, 100 ms apart (about 20 seconds), and returns true as soon as it
   * holds.
   */
  def await(cond: => Boolean) = (1 to 200).exists { _ => cond || { Thread.sleep(100); false } }

  @BeforeClass def start(): Unit = {
    new Thread(new Runnable { def run() = WSPrint.main(Array()) }).start()
    assertTrue(await(serving))
  }
}

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class WSPrintTest {
  import WSPrintTest._

  val replies = new LinkedBlockingQueue[String]
  lazy val ws = HttpClient.newHttpClient.newWebSocketBuilder.buildAsync(URI.create("ws://localhost:9001/html"),
    new WebSocket.Listener {
      // w.request(1) asks for the next message; without it the listener would receive no further
      // text.
      override def onText(w: WebSocket, text: CharSequence, last: Boolean) = { replies.put(text.toString); w.request(1); null }
    }).join()

  /**
   * Returns null if no reply arrives within 20 seconds, which then fails the equality assertions.
   */
  def reply() = replies.poll(20, TimeUnit.SECONDS)

  def ask(msg: String) = { ws.sendText(msg, true).join(); reply() }

  def status(status: String, message: String) = s"""{"status":"$status","message":"$message"}"""

  @Test def badInputIsAnsweredER(): Unit = {
    assertEquals(status("ER", "Error parsing JSON"), ask("not json"))
    assertEquals(status("ER", "Undefined JSON action"), ask("""{"action":"frob","params":""}"""))
    ws.sendBinary(java.nio.ByteBuffer.allocate(1), true).join()
    assertEquals(status("ER", "Not supported message type: Binary"), reply())
  }

  @Test def fragmentedGetPrintersListsPDF(): Unit = {
    ws.sendText("""{"action":"getPr""", false).join()
    ws.sendText("""inters","params":""}""", true).join()
    assertTrue(reply().matches(""".*"OK=getPrinters".*\\"PDF\\".*"""))
  }

  @Test def plainHttpGets400(): Unit = {
    val c = new URL("http://localhost:9001/html").openConnection.asInstanceOf[HttpURLConnection]
    assertEquals(400, c.getResponseCode)
    assertEquals("ERROR: Invalid websocket request", io.Source.fromInputStream(c.getErrorStream).mkString)
  }

  @Test def printMakesAPDFOfAllPages(): Unit = {
    // PDF files in the home PDF folder, oldest first; empty if that folder does not exist.
    def pdfs = Option(new File(sys.props("user.home"), "PDF").listFiles).toSeq.flatten.sortBy(_.lastModified)
    // Counts page objects by matching /Type /Page not followed by s, so /Pages tree nodes are not
    // counted.
    def pages(f: File) = "/Type ?/Page[^s]".r.findAllIn(new String(java.nio.file.Files.readAllBytes(f.toPath), "latin1")).size
    val before = pdfs.size
    // A 1500-pixel paragraph should fill two pages and a 9-pixel one a single page, so the new
    // files must count Seq(2, 1).
    for (height <- Seq(1500, 9)) assertEquals(status("OK=print", "Using printer: PDF"),
      ask(raw"""{"action":"print","params":"{\"printer\":\"PDF\",\"html\":\"<p style='height:${height}px'>\"}"}"""))
    assertTrue(await(pdfs.drop(before).map(pages) == Seq(2, 1)))
  }

  @Test def zTrayShowsTitledWindowAndExits(): Unit = {
    val icon = SystemTray.getSystemTray.getTrayIcons.head
    assertEquals("WSPrinter at ws://localhost:9001/html", icon.getToolTip)
    // Items 0 and 1 are Show and Exit, in the order TrayManager adds them.
    val Seq(show, exit) = (0 to 1).map(icon.getPopupMenu.getItem(_).getActionListeners.head)
    Platform.runLater(WSPrint.stage.hide())
    assertTrue(await(!WSPrint.stage.showing.value))
    show.actionPerformed(null)
    assertTrue(await(WSPrint.stage.showing.value))
    exit.actionPerformed(null)
    assertTrue(await(SystemTray.getSystemTray.getTrayIcons.isEmpty && !serving))
  }
}
