import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DragMailTest {

    /** 利用者と同じく main から起動し、表示されたウィンドウを返す */
    static DragMail start(String... args) throws Exception {
        DragMail.main(args);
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
        for (Component child : c.getComponents()) {
            if (child instanceof JTextComponent) {
                texts.add(((JTextComponent) child).getText());
            } else if (child instanceof Container) {
                fields((Container) child, texts);
            }
        }
        return texts;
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
        assertEquals(List.of("a@example.com", "b@example.com", "見積書", "よろしく`nお願いします"),
                fields(window.getContentPane(), new ArrayList<>()));
    }

    @Test
    void startWithoutArgumentsUsesDefaults() throws Exception {
        DragMail window = start();
        assertEquals(List.of("sender@example.com", "receiver@example.com", "件名を入力", "本文を入力してください。"),
                fields(window.getContentPane(), new ArrayList<>()));
    }
}
