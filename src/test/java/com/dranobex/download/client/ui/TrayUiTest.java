/*
 * Drives the tray UI inside the test JVM against the shared service. The service is started and
 * refreshed until update 101 and message 501 exist, then the UI is started, and the tests reach
 * its controllers through the UI's Spring context and its windows through Swing. Alerts are pushed
 * by publishing events on the service's context and answered by clicking option pane buttons.
 * Service state is read back through its beans and HTTP routes. A refresh running beside a step
 * can save an older copy back, so most steps repeat inside await until the service reports the
 * wanted status.
 */
package com.dranobex.download.client.ui;

import static com.dranobex.download.client.RunningService.TOOLSET;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import com.dranobex.download.client.RunningService;
import com.dranobex.download.client.message.adapter.dto.MessageDto;
import com.dranobex.download.client.pushevent.ActiveUpdateRefreshedEvent;
import com.dranobex.download.client.pushevent.DataRefreshedEvent;
import com.dranobex.download.client.pushevent.ShowAlertMessageEvent;
import com.dranobex.download.client.pushevent.ShowMessageNowEvent;
import com.dranobex.download.client.settings.service.UserSettingsService;
import com.dranobex.download.client.support.JsonSupport;
import com.dranobex.download.client.ui.dto.AlertMessage;
import com.dranobex.download.client.ui.dto.AlertMessageType;
import com.dranobex.download.client.ui.model.Screen;
import com.dranobex.download.client.ui.mvc.alert.AlertModel;
import com.dranobex.download.client.ui.mvc.main.MainController;
import com.dranobex.download.client.ui.mvc.message.MessageController;
import com.dranobex.download.client.ui.mvc.settings.SettingsController;
import com.dranobex.download.client.ui.mvc.trayicon.TrayIconController;
import com.dranobex.download.client.ui.mvc.trayicon.TrayIconModel;
import com.dranobex.download.client.ui.mvc.update.UpdateController;
import com.dranobex.download.client.ui.mvc.update.UpdateModel;
import com.dranobex.download.client.ui.pushevent.PushEventService;
import com.dranobex.download.client.update.adapter.dto.UpdateDto;
import com.dranobex.download.client.update.application.port.out.UpdateRepository;
import com.dranobex.download.client.update.domain.Status;

import java.awt.Component;
import java.awt.Container;
import java.awt.SystemTray;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.eclipse.jetty.websocket.client.WebSocketClient;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/**
 * The tray UI as its start command starts it (ClientUIStartup.main), beside the service and the
 * backoffice stand-in, on the virtual display that stubs/display starts (skipped where it cannot).
 * Runs last: the UI stays open in the test JVM.
 */
@Order(Integer.MAX_VALUE)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TrayUiTest {

    @BeforeAll
    static void startUi() throws Exception {
        // Both the display script must succeed and DISPLAY be set; otherwise every test in the
        // class is skipped, not failed.
        assumeTrue(new ProcessBuilder("bash", "stubs/display").start().waitFor() == 0 && System.getenv("DISPLAY") != null,
                "needs a display with a tray host: Debian packages xvfb and trayer");
        // start() only starts the service the first time in the JVM, so a service started by an
        // earlier class is reused.
        RunningService.start();
        RunningService.registerSampleProducts();
        UpdateRepository updates = RunningService.bean(UpdateRepository.class);
        // The tray colour and the screens tested below depend on both update 101 and recent
        // message 501.
        assertTrue(RunningService.refreshUntil(() -> updates.findUpdateById(TOOLSET, "101") != null
                && RunningService.get("/api/1.0/message/getRecent").body().contains("\"501\"")));
        // Alerts the service queued while no UI was connected (for other test classes) go to the
        // next client that connects: one connected just before, so the UI starts with none waiting.
        WebSocketClient earlier = RunningService.connect(new LinkedBlockingQueue<>());
        // Held open one second so the queued alerts go to this client; closing it lets the UI
        // start with none waiting.
        Thread.sleep(1000);
        earlier.stop();
        // Starts the UI in this JVM, where it stays open after the class ends.
        ClientUIStartup.main(new String[0]);
        // Exactly one tray icon must appear within 30 seconds.
        assertTrue(RunningService.await(() -> SystemTray.getSystemTray().getTrayIcons().length == 1));
    }

    private static <T> T ui(Class<T> type) {
        // The UI's own Spring context, apart from the service's context that RunningService.bean
        // reads.
        return SpringUIContext.getInstance().getContext().getBean(type);
    }

    private static void onEventThread(Runnable action) throws Exception {
        // invokeAndWait runs the action on the Swing event thread and blocks until it ends, so
        // state read afterwards is settled; called from the event thread itself it throws.
        SwingUtilities.invokeAndWait(action);
    }

    /** Every text of the labels, buttons and table cells in the open windows. */
    private static List<String> texts() throws Exception {
        List<String> texts = new ArrayList<>();
        // Windows and components are walked on the event thread, the thread Swing components are
        // meant to be read from.
        onEventThread(() -> {
            List<Component> components = new ArrayList<>();
            for (Window window : Window.getWindows()) {
                // Windows that are not showing, such as closed frames, are left out.
                if (window.isShowing()) {
                    find(window, Component.class, components);
                }
            }
            for (Component component : components) {
                if (component instanceof AbstractButton button) {
                    texts.add(button.getText());
                } else if (component instanceof JLabel label) {
                    texts.add(label.getText());
                } else if (component instanceof JTable table) {
                    for (int row = 0; row < table.getRowCount(); row++) {
                        for (int column = 0; column < table.getColumnCount(); column++) {
                            // Values come from the table's getValueAt, whether or not the cell is
                            // scrolled into view.
                            texts.add(String.valueOf(table.getValueAt(row, column)));
                        }
                    }
                }
            }
        });
        return texts;
    }

    private static void find(Component component, Class<?> type, List<Component> found) {
        // The search includes the starting component itself and descends depth-first through every
        // nested container.
        if (type.isInstance(component)) {
            found.add(component);
        }
        if (component instanceof Container container) {
            for (Component child : container.getComponents()) {
                find(child, type, found);
            }
        }
    }


    /**
     * Answers the alert showing the message with the button; another alert that only informs (one
     * button), such as an installation's success, is acknowledged.
     */
    private static void answer(String message, String button) throws Exception {
        answer(message, button, true);
    }

    private static void answer(String message, String button, boolean acknowledgeOthers) throws Exception {
        AtomicBoolean answered = new AtomicBoolean();
        // Polls up to 30 seconds, looking at every showing option pane dialog on each pass; the
        // alert text is the failure message.
        assertTrue(RunningService.await(() -> {
            onEventThread(() -> {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog dialog && dialog.isShowing() && dialog.getContentPane() instanceof JOptionPane pane) {
                        // A substring match, so part of the alert text is enough.
                        boolean asked = String.valueOf(pane.getMessage()).contains(message);
                        List<Component> buttons = new ArrayList<>();
                        find(pane, AbstractButton.class, buttons);
                        for (Component option : buttons) {
                            // On the asked dialog only the button with exactly that text is
                            // clicked. On any other dialog the single button is clicked when
                            // acknowledgeOthers is set, while dialogs with two or more buttons
                            // stay open.
                            if (asked ? ((AbstractButton) option).getText().equals(button) : acknowledgeOthers && buttons.size() == 1) {
                                ((AbstractButton) option).doClick();
                                // Becomes true only when the asked dialog was answered;
                                // acknowledging another alert keeps the wait going.
                                answered.compareAndSet(false, asked);
                                // One click per dialog, then on to the next window.
                                break;
                            }
                        }
                    }
                }
            });
            return answered.get();
        }), message);
    }

    @Test
    void trayIconShowsThatUpdatesAreAvailableAndOpensTheScreens() throws Exception {
        onEventThread(() -> ui(TrayIconController.class).updateTrayIconIfNecessary());

        // RED, as update 101 from the setup is available.
        assertEquals(TrayIconModel.IconColor.RED, ((TrayIconModel) ui(TrayIconController.class).getModel()).getIconColor());
        // Rebuilt, it stays one icon and keeps its colour.
        onEventThread(ui(TrayIconController.class)::reloadView);
        assertEquals(1, SystemTray.getSystemTray().getTrayIcons().length);
        assertEquals(TrayIconModel.IconColor.RED, ((TrayIconModel) ui(TrayIconController.class).getModel()).getIconColor());

        // A double click opens the announcements, as there are recent ones; a single click does nothing.
        MainController main = ui(MainController.class);
        // The seventh constructor argument is the click count: 1 here, 2 below.
        onEventThread(() -> ui(TrayIconController.class).onTrayClick(new MouseEvent(new JLabel(), MouseEvent.MOUSE_RELEASED, 0, 0, 0, 0, 1, false)));
        assertEquals(Screen.NONE, main.getModel().getContentScreen());
        onEventThread(() -> ui(TrayIconController.class).onTrayClick(new MouseEvent(new JLabel(), MouseEvent.MOUSE_RELEASED, 0, 0, 0, 0, 2, false)));
        assertEquals(Screen.MESSAGES, main.getModel().getContentScreen());
        // Closed so the next test starts with no main window open.
        onEventThread(main::closeMainView);
    }

    @Test
    void topMenuOpensEachScreenWithTheServicesData() throws Exception {
        MainController main = ui(MainController.class);
        onEventThread(() -> main.showContentScreen(Screen.UPDATES));
        assertTrue(RunningService.await(() -> {
            // The UI list is reloaded on each pass until it holds update 101.
            onEventThread(ui(UpdateController.class)::refreshUpdates);
            return ui(UpdateController.class).getAvailableUpdates().stream().anyMatch(u -> u.id().equals("101"));
        }));
        // A label or cell must show the name and version of update 101.
        assertTrue(RunningService.await(() -> texts().contains("DAVIE4 Toolset 4.1.0")));

        onEventThread(() -> main.showContentScreen(Screen.MESSAGES));
        assertTrue(RunningService.await(() -> ui(MessageController.class).getRecentMessages().stream().anyMatch(m -> m.id().equals("501"))));

        onEventThread(() -> main.showContentScreen(Screen.SETTINGS));
        // English text, as each test that changes the locale sets en-GB again.
        assertTrue(RunningService.await(() -> texts().contains("Language")));
        onEventThread(main::closeMainView);
    }

    /** Last, as the other tests see the announcement as recent. */
    @Test
    @Order(Integer.MAX_VALUE)
    void readMovesTheMessageToTheArchive() throws Exception {
        MessageController messages = ui(MessageController.class);
        // Read again while a refresh running beside it saves its older copy of the message.
        assertTrue(RunningService.await(() -> {
            // If 501 is still recent it is archived; if it has left the recent list, the UI list
            // is reloaded instead.
            Optional<MessageDto> unread = messages.getRecentMessages().stream().filter(m -> m.id().equals("501")).findFirst();
            if (unread.isPresent()) {
                messages.archiveMessage(unread.get());
            } else {
                onEventThread(messages::refreshMessages);
            }
            Thread.sleep(1000);
            // Passes only when both the service's archive route and the UI's archive list hold
            // 501.
            return RunningService.get("/api/1.0/message/getArchived").body().contains("\"501\"")
                    && messages.getArchivedMessages().stream().anyMatch(m -> m.id().equals("501"));
        }));
    }

    @Test
    void languageChangeRelabelsTheWindowAndReachesTheService() throws Exception {
        MainController main = ui(MainController.class);
        SettingsController settings = ui(SettingsController.class);
        try {
            onEventThread(() -> main.showContentScreen(Screen.SETTINGS));
            // The second argument is what isDownloadOverMobileEnabled reports afterwards: true
            // here, false in the reset below.
            onEventThread(() -> settings.saveChanges("nl-NL", true, true));
            // Opened again after saving, so the texts come from the relabelled window.
            onEventThread(() -> main.showContentScreen(Screen.SETTINGS));

            assertTrue(RunningService.await(() -> texts().contains("Mededelingen")));
            // The frame before the reload is disposed.
            assertEquals(1, Arrays.stream(Window.getWindows()).filter(window -> window instanceof JFrame && window.isDisplayable()).count());
            assertEquals("nl-NL", RunningService.bean(UserSettingsService.class).getUserSettings().getLocale());
            assertTrue(RunningService.bean(UserSettingsService.class).isDownloadOverMobileEnabled());
        } finally {
            // English and mobile download off again for the other tests, whatever failed.
            onEventThread(() -> settings.saveChanges("en-GB", false, true));
            onEventThread(main::closeMainView);
        }
    }

    @Test
    void installNowFromTheUpdatesScreenInstallsThroughTheUi() throws Exception {
        UpdateRepository updates = RunningService.bean(UpdateRepository.class);
        // Downloaded first, as the Updates screen offers it.
        assertTrue(RunningService.await(() -> {
            // The download is asked for again every 2 seconds until the service holds update 101
            // as PENDING_INSTALL, and not asked once it does.
            if (updates.findUpdateById(TOOLSET, "101").getStatus() != Status.PENDING_INSTALL) {
                RunningService.post("/api/1.0/update/download", "{\"productCode\":\"" + TOOLSET + "\",\"id\":\"101\"}");
                Thread.sleep(2000);
            }
            return updates.findUpdateById(TOOLSET, "101").getStatus() == Status.PENDING_INSTALL;
        }));
        UpdateController updateScreen = ui(UpdateController.class);
        onEventThread(updateScreen::refreshUpdates);
        // The UI copy must show PENDING_INSTALL too, since the DTO taken below comes from that
        // list.
        assertTrue(RunningService.await(() -> updateScreen.getAvailableUpdates().stream().anyMatch(u -> u.id().equals("101") && u.status() == Status.PENDING_INSTALL)));
        UpdateDto update = updateScreen.getAvailableUpdates().stream().filter(u -> u.id().equals("101")).findFirst().orElseThrow();

        // The service hands the installer to the UI, which starts the executor; the result follows.
        // Install now is pressed again if a refresh running beside it saved its older copy back, or
        // if the attempt failed as another installation (the ECU software's) ran beside it.
        assertTrue(RunningService.await(() -> {
            // Pressed only while the service reports the update as pending installation, so a
            // running installation is not asked for twice.
            if (updates.findUpdateById(TOOLSET, "101").isPendingInstallation()) {
                onEventThread(() -> updateScreen.installSelectedUpdate(update));
                Thread.sleep(2000);
            }
            // Asks the service to collect installation results, then reads the status half a
            // second later.
            RunningService.get("/api/1.0/installation/checkForResults");
            Thread.sleep(500);
            return updates.findUpdateById(TOOLSET, "101").getStatus() == Status.INSTALLED;
        }));
    }

    @Test
    void postponeOffersItsOptionsAndMovesTheInstallation() throws Exception {
        UpdateRepository updates = RunningService.bean(UpdateRepository.class);
        UpdateController updateScreen = ui(UpdateController.class);
        onEventThread(updateScreen::refreshUpdates);
        // Update 202 must reach the UI list before its DTO is taken.
        assertTrue(RunningService.await(() -> updateScreen.getAvailableUpdates().stream().anyMatch(u -> u.id().equals("202"))));
        UpdateDto update = updateScreen.getAvailableUpdates().stream().filter(u -> u.id().equals("202")).findFirst().orElseThrow();

        // The UI holds its queued alerts back while an installation runs.
        assertTrue(RunningService.await(() -> !updates.hasAnyUpdatesInstalling()));
        onEventThread(() -> updateScreen.postponeInstallation(update));
        // The first option, one hour, is preselected.
        answer("Install after", "OK");

        // One hour less ten minutes of slack: a date after now plus 50 minutes shows the
        // preselected one-hour option moved it.
        assertTrue(RunningService.await(() -> updates.findUpdateById(update.productCode(), "202").getScheduledInstallationDate() != null
                && updates.findUpdateById(update.productCode(), "202").getScheduledInstallationDate().isAfter(LocalDateTime.now().plusMinutes(50))));
    }

    @Test
    void alertButtonsDoWhatTheyOffer() throws Exception {
        UserSettingsService serviceSettings = RunningService.bean(UserSettingsService.class);
        try {
            // start() returns the running service's context, so publishing there makes the service
            // push the alert to the UI.
            RunningService.start().publishEvent(new ShowMessageNowEvent(new AlertMessage(AlertMessageType.ASK_USER_TO_DOWNLOAD_OVER_MOBILE)));
            // OK on this question turns mobile download on in the service's settings.
            answer("over mobile data?", "OK");
            assertTrue(RunningService.await(serviceSettings::isDownloadOverMobileEnabled));
        } finally {
            // Switched off again through the UI's settings screen.
            onEventThread(() -> ui(SettingsController.class).saveChanges("en-GB", false, true));
        }

        UpdateController updateScreen = ui(UpdateController.class);
        assertTrue(RunningService.await(() -> {
            onEventThread(updateScreen::refreshUpdates);
            return updateScreen.getAvailableUpdates().stream().anyMatch(u -> u.id().equals("201") && u.status() == Status.PENDING_INSTALL);
        }));
        UpdateDto update = updateScreen.getAvailableUpdates().stream().filter(u -> u.id().equals("201")).findFirst().orElseThrow();
        // The install-now alert is only sent once update 201 shows as PENDING_INSTALL in the UI.
        RunningService.start().publishEvent(new ShowAlertMessageEvent(new AlertMessage(AlertMessageType.DISPLAY_INSTALL_NOW_MESSAGE, update)));
        answer("is ready to be installed. Install now?", "Yes");
        // Installed silently by the service; while it installs, the UI holds back its other alerts.
        assertTrue(RunningService.awaitResult(update.productCode(), "201", Status.INSTALLED));
    }

    @Test
    void pushedRefreshesRecolourTheTrayIconAndReloadTheUpdates() throws Exception {
        TrayIconModel tray = (TrayIconModel) ui(TrayIconController.class).getModel();
        // Set to BLUE so a return to RED can only come from the pushed refresh.
        onEventThread(() -> tray.setIconColor(TrayIconModel.IconColor.BLUE));

        RunningService.start().publishEvent(new DataRefreshedEvent());

        // RED again, as updates are still available.
        assertTrue(RunningService.await(() -> tray.getIconColor() == TrayIconModel.IconColor.RED));

        // A download's progress refreshes the update list.
        UpdateController updateScreen = ui(UpdateController.class);
        // Emptied so a non-empty list can only come from the reload the event causes.
        onEventThread(() -> ((UpdateModel) updateScreen.getModel()).setAvailableUpdates(List.of()));
        RunningService.start().publishEvent(new ActiveUpdateRefreshedEvent());
        assertTrue(RunningService.await(() -> !updateScreen.getAvailableUpdates().isEmpty()));
    }

    @Test
    void pushedEventsOpenTheScreenAndShowTheAlert() throws Exception {
        // OpenUIEvent
        assertEquals(200, RunningService.get("/api/1.0/update/showAvailable").statusCode());
        // The showAvailable route makes the service push an event that opens the Updates screen.
        assertTrue(RunningService.await(() -> ui(MainController.class).getModel().getContentScreen() == Screen.UPDATES));
        onEventThread(ui(MainController.class)::closeMainView);

        // ShowMessageNowEvent: shown at once, also while another alert shows
        boolean marked = ui(AlertModel.class).setShowingAlert();
        // setShowingAlert tells whether this call set the mark; only then is it cleared below, so
        // an alert that really shows stays marked.
        try {
            RunningService.start().publishEvent(new ShowMessageNowEvent(new AlertMessage(AlertMessageType.GENERIC_INFO, "(PDC15)", "MSG0015")));
            // false: other one-button alerts stay open, so only the alert pushed here is clicked.
            answer("Another installation is in progress.", "OK", false);
        } finally {
            if (marked) {
                ui(AlertModel.class).setNotShowingAlert();
            }
        }

        // A push message whose event reads as nothing is dropped.
        assertDoesNotThrow(() -> ui(PushEventService.class).onMessage(JsonSupport.convertToJson(
                Map.of("eventType", JsonSupport.convertToJson(DataRefreshedEvent.class), "event", "null"))));
    }
}
