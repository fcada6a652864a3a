package emulator;

import javax.microedition.lcdui.Display;

import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.ui.AlertUI;
import org.microemu.device.ui.CanvasUI;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.ui.EventDispatcher;
import org.microemu.device.ui.FormUI;
import org.microemu.device.ui.ListUI;
import org.microemu.device.ui.TextBoxUI;
import org.microemu.device.ui.UIFactory;

/**
 * Stand-in for the emulator's stock device (given with --device emulator.ShowNotifyDevice).
 * MicroEmulator 2.0.4 calls showNotify() before it makes the canvas current; on its stock event
 * thread, named "event-thread", a paint from showNotify() makes Display.serviceRepaints read the
 * null current displayable and the event thread dies. This device runs the event dispatcher on a
 * thread with another name, whose serviceRepaints() does not wait when called on that thread.
 */
public class ShowNotifyDevice extends J2SEDevice {

	private UIFactory factory;

	public UIFactory getUIFactory() {
		if (factory == null) {
			final UIFactory stock = super.getUIFactory();
			factory = new UIFactory() {
				public EventDispatcher createEventDispatcher(Display display) {
					final Thread[] thread = new Thread[1];
					EventDispatcher dispatcher = new EventDispatcher() {
						public void serviceRepaints() {
							// On its own thread this skips the repaint wait that the stock
							// dispatcher does.
							if (Thread.currentThread() != thread[0]) {
								super.serviceRepaints();
							}
						}
					};
					thread[0] = new Thread(dispatcher, "game-event-thread");
					thread[0].setDaemon(true);
					thread[0].start();
					return dispatcher;
				}

				public AlertUI createAlertUI(javax.microedition.lcdui.Alert alert) {
					return stock.createAlertUI(alert);
				}

				public CanvasUI createCanvasUI(javax.microedition.lcdui.Canvas canvas) {
					return stock.createCanvasUI(canvas);
				}

				public CommandUI createCommandUI(javax.microedition.lcdui.Command command) {
					return stock.createCommandUI(command);
				}

				public FormUI createFormUI(javax.microedition.lcdui.Form form) {
					return stock.createFormUI(form);
				}

				public ListUI createListUI(javax.microedition.lcdui.List list) {
					return stock.createListUI(list);
				}

				public TextBoxUI createTextBoxUI(javax.microedition.lcdui.TextBox textBox) {
					return stock.createTextBoxUI(textBox);
				}
			};
		}
		return factory;
	}
}
