/*
 * Resolves ScalaFX printers by name, falling back to the default printer, and builds page layouts
 * without margins.
 */
import scalafx.Includes._
import scalafx.print.{PageLayout, Printer}

object PrintHelper {

  def defaultPrinter: Printer = Printer.defaultPrinter

  def allPrinters: List[String] = Printer.allPrinters.map(_.getName).toList

  def getPrinterByName(name: String): Printer =
    Printer.allPrinters.find(_.getName == name).map(new Printer(_)).getOrElse(defaultPrinter)

  /**
   * Keeps the default paper and orientation and sets all four margins to zero.
   */
  def mixZeroLayout(p: Printer): PageLayout =
    p.createPageLayout(p.defaultPageLayout.paper, p.defaultPageLayout.pageOrientation, 0, 0, 0, 0)
}
