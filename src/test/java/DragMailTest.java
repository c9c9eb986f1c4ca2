/*
 * Tests the DragMail window end to end, starting it through main and driving it only as a user
 * would, from the test thread. start finds the window that opened, fields reads its text inputs,
 * drop feeds a synthetic file drop to the bottom area, and answer finds the showing JOptionPane
 * dialog, chooses a button and returns the dialog's text. Each test starts with an empty outbox
 * directory, taken from the OUTLOOK_OUTBOX environment variable, and ends with every frame
 * disposed, so a test sees only its own window and mail.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DragMailTest {

    /** 利用者と同じく main から起動し、表示されたウィンドウを返す */
    static DragMail start(String... args) throws Exception {
        DragMail.main(args);
        // Running an empty task with invokeAndWait waits until events already queued on the event
        // thread, including showing the window, have been handled.
        SwingUtilities.invokeAndWait(() -> { });
        for (Frame f : Frame.getFrames()) {
            if (f instanceof DragMail && f.isShowing()) {
                return (DragMail) f;
            }
        }
        throw new AssertionError("DragMail のウィンドウが開いていない");
    }

    /** 差出人, 宛先, 件名, 本文の順に入力欄の値を集める */
    static List<String> fields(Container c, List<String> texts) {
        // The search is depth-first in component order, so the list order follows the layout.
        for (Component child : c.getComponents()) {
            if (child instanceof JTextComponent) {
                texts.add(((JTextComponent) child).getText());
            } else if (child instanceof Container) {
                fields((Container) child, texts);
            }
        }
        return texts;
    }

    /** ドロップエリア (BorderLayout.SOUTH) にファイルを落とす */
    static void drop(DragMail window, File... files) {
        // The drop area is whatever component the content pane's BorderLayout holds at SOUTH.
        Component area = ((BorderLayout) window.getContentPane().getLayout()).getLayoutComponent(BorderLayout.SOUTH);
        DropTarget target = area.getDropTarget();
        Transferable transferable = new Transferable() {
            // Only the file-list flavor is offered, and the dropped files are returned for any
            // flavor asked for.
            public DataFlavor[] getTransferDataFlavors() { return new DataFlavor[] { DataFlavor.javaFileListFlavor }; }
            public boolean isDataFlavorSupported(DataFlavor flavor) { return DataFlavor.javaFileListFlavor.equals(flavor); }
            public Object getTransferData(DataFlavor flavor) { return List.of(files); }
        };
        // acceptDrop and dropComplete are empty because no native drag session stands behind this
        // hand-built event.
        DropTargetDropEvent event = new DropTargetDropEvent(target.getDropTargetContext(), new Point(),
                DnDConstants.ACTION_COPY, DnDConstants.ACTION_COPY) {
            public Transferable getTransferable() { return transferable; }
            public void acceptDrop(int dropAction) { }
            public void dropComplete(boolean success) { }
        };
        // invokeLater, not invokeAndWait, keeps the test thread free to answer the modal dialogs
        // the drop opens.
        SwingUtilities.invokeLater(() -> target.drop(event));
    }

    /** 表示中のダイアログに option で答え、そのメッセージを返す */
    static String answer(int option) throws Exception {
        // Polls every 50 ms for up to 60 seconds.
        for (long deadline = System.currentTimeMillis() + 60000; System.currentTimeMillis() < deadline; Thread.sleep(50)) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()) {
                    // Expects the dialog's first child to be a JOptionPane, and fails with a
                    // ClassCastException if it is not.
                    JOptionPane pane = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
                    // Setting the value on the event thread closes the dialog and gives the drop
                    // handler this option as its answer.
                    SwingUtilities.invokeAndWait(() -> pane.setValue(option));
                    return pane.getMessage().toString();
                }
            }
        }
        throw new AssertionError("ダイアログが表示されない");
    }

    static final File OUTBOX = new File(System.getenv("OUTLOOK_OUTBOX"));

    @TempDir
    Path dir;

    @BeforeEach
    void emptyOutbox() {
        OUTBOX.mkdirs();
        // listFiles returns null if OUTBOX is not a directory after mkdirs, and the loop then
        // throws.
        for (File mail : OUTBOX.listFiles()) {
            mail.delete();
        }
    }

    @AfterEach
    void disposeWindows() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (Frame f : Frame.getFrames()) {
                f.dispose();
            }
        });
    }

    @Test
    void startFillsFieldsFromArguments() throws Exception {
        DragMail window = start("a@example.com", "b@example.com", "見積書", "よろしく`nお願いします");
        // The backtick-n sequence stays literal in the field.
        assertEquals(List.of("a@example.com", "b@example.com", "見積書", "よろしく`nお願いします"),
                fields(window.getContentPane(), new ArrayList<>()));
    }

    @Test
    void startWithoutArgumentsUsesDefaults() throws Exception {
        DragMail window = start();
        assertEquals(List.of("sender@example.com", "receiver@example.com", "件名を入力", "本文を入力してください。"),
                fields(window.getContentPane(), new ArrayList<>()));
    }

    @Test
    void dropSendAndArchive() throws Exception {
        DragMail window = start("a@example.com", "b@example.com", "it's ’見積’", "1行目`n2行目");
        File report = Files.writeString(dir.resolve("report.pdf"), "pdf").toFile();
        File env = Files.writeString(dir.resolve(".env"), "KEY=1").toFile();

        drop(window, report, env);
        // Answering NO to the confirmation cancels the send, and the dialog text must name both
        // addresses, the subject and each file.
        String confirm = answer(JOptionPane.NO_OPTION);
        for (String shown : List.of("a@example.com", "b@example.com", "it's ’見積’", "report.pdf", ".env")) {
            assertTrue(confirm.contains(shown), shown);
        }

        drop(window, report, env);
        answer(JOptionPane.YES_OPTION);
        // After YES, a second dialog offers archiving; answering NO sends the mail but leaves the
        // folder at its 2 files.
        assertTrue(answer(JOptionPane.NO_OPTION).contains("世代管理"));
        SwingUtilities.invokeAndWait(() -> { });
        File[] mails = OUTBOX.listFiles();
        assertEquals(1, mails.length);
        // Backtick-n in the body becomes CRLF, so the body "1行目`n2行目" is written as "1行目\r\n2行目",
        // and the apostrophe and curly quotes reach the subject unchanged.
        assertEquals("From: a@example.com\nTo: b@example.com\nSubject: it's ’見積’\nAttachment: " + report.getAbsolutePath()
                + "\nAttachment: " + env.getAbsolutePath() + "\n\n1行目\r\n2行目", Files.readString(mails[0].toPath()));
        assertEquals(2, dir.toFile().list().length);

        drop(window, report, env);
        answer(JOptionPane.YES_OPTION);
        answer(JOptionPane.YES_OPTION);
        // With archiving accepted, the result reports "2 件" and each file gains a copy.
        assertTrue(answer(JOptionPane.OK_OPTION).contains("2 件"));
        String[] names = dir.toFile().list();
        assertEquals(4, names.length);
        for (String name : names) {
            File original = name.startsWith(".env") ? env : report;
            // A copy inserts _yyyyMMdd_HHmmss before the extension, as in
            // report_20240101_120000.pdf, or after the whole name for .env.
            assertTrue(name.matches("report_\\d{8}_\\d{6}\\.pdf|\\.env_\\d{8}_\\d{6}|report\\.pdf|\\.env"), name);
            assertArrayEquals(Files.readAllBytes(original.toPath()), Files.readAllBytes(dir.resolve(name)));
        }
    }

    @Test
    void sendOfMissingFileFails() throws Exception {
        DragMail window = start();
        File gone = Files.writeString(dir.resolve("gone.txt"), "x").toFile();
        // Deleting the file leaves a path to nothing, so the send must end with ExitCode 1 and
        // write no mail.
        gone.delete();

        drop(window, gone);
        answer(JOptionPane.YES_OPTION);
        assertTrue(answer(JOptionPane.OK_OPTION).contains("ExitCode: 1"));
        assertEquals(0, OUTBOX.listFiles().length);
    }
}
