/*
 * Installs an AWT system-tray icon for a stage, with Show and Exit menu entries, and can remove it
 * again. The icon is held in a field so that unapplySystemTray removes the one most recently
 * added.
 */
import java.awt.event.{ActionEvent, ActionListener}
import java.awt.image.BufferedImage
import java.awt.{MenuItem, PopupMenu, SystemTray, TrayIcon}

import scalafx.application.Platform
import scalafx.stage.Stage

object TrayManager {

  private var trayIcon: Option[TrayIcon] = None

  def applySystemTray: (Stage, String => Unit) => Unit = (stage, exit) => {
    val menu = new PopupMenu
    def item(label: String)(action: => Unit) = menu.add(new MenuItem(label)).addActionListener(new ActionListener {
      // AWT calls listeners on its own event thread, so each action is passed to the JavaFX
      // thread.
      def actionPerformed(e: ActionEvent) = Platform.runLater(action)
    })
    item("Show")(stage.show())
    item("Exit")(exit("Exit from the tray"))
    // a blank placeholder image: no art ships
    trayIcon = Some(new TrayIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), stage.title.value, menu))
    trayIcon.foreach(SystemTray.getSystemTray.add)
  }

  def unapplySystemTray(): Unit = trayIcon.foreach(SystemTray.getSystemTray.remove)
}
