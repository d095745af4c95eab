package com.zenvetia.changeimpact.wsdldiffweb;

import com.zenvetia.changeimpact.utils.log.Log;

import java.awt.GraphicsEnvironment;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.image.BufferedImage;

/**
 * Messages to the user outside the browser: through the system tray where the desktop has one,
 * else into the log.
 */
public class Tray {

  private static TrayIcon icon;

  public static synchronized void iconWarning(String title, String message) {
    try {
      if (!GraphicsEnvironment.isHeadless() && SystemTray.isSupported()) {
        if (icon == null) {
          icon = new TrayIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB), "WsdlDiff");
          SystemTray.getSystemTray().add(icon);
        }
        icon.displayMessage(title, message, TrayIcon.MessageType.WARNING);
        return;
      }
    } catch (Exception ex) {
      Log.warning("No system tray", ex);
    }
    Log.warning(title + ": " + message);
  }
}
