/*
 * Builds a Swing window with editable sender, recipient, subject and body fields above a drop
 * panel, and sends a mail when files are dropped onto that panel. A drop shows a confirmation
 * dialog on the UI thread; on yes, a worker thread generates a PowerShell script that drives a COM
 * mail application, runs it as a child process and waits for its exit code. On success, control
 * returns to the UI thread, which offers to copy each attachment beside its original under a
 * timestamped name. The text fields are the only state shared between these steps.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetAdapter;
import java.awt.dnd.DropTargetDropEvent;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

public class DragMail extends JFrame {
    private static final long serialVersionUID = 1L;
    
    /**
     * These fields are read again at send time, so whatever the user edits after launch is what
     * gets sent, not the constructor arguments.
     */
    private JTextField txtFrom;
    private JTextField txtTo;
    private JTextField txtSubject;
    private JTextArea txtBody;

    public DragMail(String from, String to, String subject, String body) {
        setTitle("DragMail - ドラッグ＆ドロップ メール送信");
        setSize(550, 600);
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setLocationRelativeTo(null); // 画面中央に配置
        setLayout(new BorderLayout(10, 10));

        // ==========================================
        // 1. フォーム入力パネルの作成
        // ==========================================
        JPanel formPanel = new JPanel(new GridBagLayout());
        // One constraints object is reused for every cell, so each row must reset gridx, gridy and
        // weightx before adding.
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets = new Insets(5, 5, 5, 5);

        // 差出人
        gbc.gridx = 0; gbc.gridy = 0;
        formPanel.add(new JLabel("差出人:"), gbc);
        // Only the field column gets horizontal weight, so extra width goes to the inputs and the
        // labels keep their natural size.
        gbc.gridx = 1; gbc.weightx = 1.0;
        txtFrom = new JTextField(from);
        formPanel.add(txtFrom, gbc);

        // 宛先
        gbc.gridx = 0; gbc.gridy = 1; gbc.weightx = 0.0;
        formPanel.add(new JLabel("宛先:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0;
        txtTo = new JTextField(to);
        formPanel.add(txtTo, gbc);

        // 件名
        gbc.gridx = 0; gbc.gridy = 2; gbc.weightx = 0.0;
        formPanel.add(new JLabel("件名:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0;
        txtSubject = new JTextField(subject);
        formPanel.add(txtSubject, gbc);

        // 本文
        gbc.gridx = 0; gbc.gridy = 3; gbc.weightx = 0.0;
        formPanel.add(new JLabel("本文:"), gbc);
        gbc.gridx = 1; gbc.weightx = 1.0; gbc.weighty = 1.0;
        // Set last so that vertical weight and full fill apply only to the body row, letting the
        // text area take all spare height.
        gbc.fill = GridBagConstraints.BOTH;
        txtBody = new JTextArea(body);
        formPanel.add(new JScrollPane(txtBody), gbc);
        
        // 各入力欄のTransferHandlerをnullにして、入力欄へのドロップを無効化
        txtFrom.setTransferHandler(null);
        txtTo.setTransferHandler(null);
        txtSubject.setTransferHandler(null);
        txtBody.setTransferHandler(null);

        add(formPanel, BorderLayout.CENTER);

        // ==========================================
        // 2. ドラッグ＆ドロップ用エリアの作成
        // ==========================================
        JPanel dropArea = new JPanel(new GridBagLayout());
        // The zero width is ignored because the SOUTH region of BorderLayout stretches to the
        // frame width; only the 120 pixel height counts.
        dropArea.setPreferredSize(new Dimension(0, 120));
        dropArea.setBackground(new Color(230, 240, 250));
        dropArea.setBorder(BorderFactory.createDashedBorder(Color.GRAY, 2, 2));
        
        JLabel lblDrop = new JLabel("ここにファイルをドラッグ＆ドロップして送信");
        lblDrop.setFont(new Font("メイリオ", Font.BOLD, 20));
        lblDrop.setForeground(new Color(30, 80, 160));
        dropArea.add(lblDrop);

        add(dropArea, BorderLayout.SOUTH);

        // ドラッグ＆ドロップの機能をこの dropArea に追加
        setupDragAndDrop(dropArea);
    }

    /**
     * ドラッグ＆ドロップの機能を実装
     */
    private void setupDragAndDrop(JComponent target) {
        // The anonymous listener handles only drop, so drag-over feedback comes from the default
        // behaviour of DropTarget.
        new DropTarget(target, DnDConstants.ACTION_COPY, new DropTargetAdapter() {
            @Override
            @SuppressWarnings("unchecked")
            public void drop(DropTargetDropEvent dtde) {
                try {
                    // The drop must be accepted before the transferable's data is requested.
                    dtde.acceptDrop(DnDConstants.ACTION_COPY);
                    
                    // ドロップされたファイルリストを取得
                    List<File> droppedFiles = (List<File>) dtde.getTransferable().getTransferData(DataFlavor.javaFileListFlavor);
                    
                    // An empty file list is not an error: nothing is sent but the drop still
                    // completes successfully.
                    if (droppedFiles != null && !droppedFiles.isEmpty()) {
                        processSend(droppedFiles);
                    }
                    // Reached only after processSend returns, that is after the confirmation
                    // dialog has been closed.
                    dtde.dropComplete(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    dtde.dropComplete(false);
                }
            }
        });
    }

    /**
     * 送信内容を確認し、承認されたら別スレッドで送信する
     */
    private void processSend(List<File> files) {
        // 確認ダイアログ用の添付ファイル一覧を生成
        StringBuilder fileNames = new StringBuilder();
        // Only bare file names are listed for the user; the full paths are used later when
        // attaching.
        for (File f : files) {
            fileNames.append(" - ").append(f.getName()).append("\n");
        }

        String message = String.format(
            "以下の内容で送信しますか？\n\n" +
            "【差出人】: %s\n" +
            "【宛先】: %s\n" +
            "【件名】: %s\n\n" +
            "【添付ファイル】:\n%s",
            txtFrom.getText(), txtTo.getText(), txtSubject.getText(), fileNames.toString()
        );

        // Closing the dialog returns a value other than YES_OPTION, so it counts as a refusal.
        int option = JOptionPane.showConfirmDialog(this, message, "送信確認 - DragMail", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

        if (option == JOptionPane.YES_OPTION) {
            // 処理の重さや通信待機中に画面（UIスレッド）が固まらないように、別スレッドでPowerShellを動かす
            new Thread(() -> sendOutlookMail(files)).start();
        }
    }

    /**
     * PowerShellからOutlook (COM) を操作してメールを送信し、送受信を実行する
     */
    private void sendOutlookMail(List<File> files) {
        try {
            // 1. 添付ファイルの組み立て
            StringBuilder attachmentsScript = new StringBuilder();
            // Each dropped file becomes one Add line with its absolute path inside single quotes.
            for (File f : files) {
                // PowerShellのシングルクォート内ではバックスラッシュのエスケープは不要、' は '' にする
                attachmentsScript.append(String.format("    $Mail.Attachments.Add('%s');\n", escapePs(f.getAbsolutePath())));
            }

            // 2. 本文中の `n を CRLF に置換
            String cleanBody = txtBody.getText().replace("`n", "\r\n");

            // 3. PowerShellスクリプトの組み立て
            String psScript = String.format(
                    "$ErrorActionPreference = 'Stop';\n" +
                    "try {\n" +
                    "    $Outlook = New-Object -ComObject Outlook.Application;\n" +
                    "    $Mail = $Outlook.CreateItem(0);\n" +
                    "    $Mail.SentOnBehalfOfName = '%s';\n" +
                    "    $Mail.To = '%s';\n" +
                    "    $Mail.Subject = '%s';\n" +
                    "    $Mail.Body = '%s';\n" +
                    "%s" +
                    "    $Mail.Send();\n" +
                    "    $Namespace = $Outlook.GetNamespace('MAPI');\n" +
                    "    $Namespace.SendAndReceive($true);\n" +
                    "    Start-Sleep -Seconds 3;\n" +
                    "    Write-Output 'SUCCESS';\n" +
                    "} catch {\n" +
                    "    Write-Error $_.Exception.Message;\n" +
                    "    exit 1;\n" +
                    "}",
                    escapePs(txtFrom.getText()), escapePs(txtTo.getText()), escapePs(txtSubject.getText()), escapePs(cleanBody), attachmentsScript.toString()
            );

            // 4. PowerShellを別プロセスとして起動 (デバッグ・ログが見えるようにConsole/IOを継承)
            ProcessBuilder pb = new ProcessBuilder("powershell.exe", "-NoProfile", "-ExecutionPolicy", "Bypass", "-Command", psScript);
            pb.inheritIO(); // PowerShellの標準出力・エラー出力をコンソールに表示させる
            
            Process process = pb.start();
            // Blocks this worker thread, not the UI thread, until the script ends. Output is not
            // parsed; success is judged only by the exit code, which is 1 when the script's catch
            // block runs.
            int exitCode = process.waitFor();

            // The archive dialog is moved onto the UI thread because Swing components must be used
            // there.
            if (exitCode == 0) {
                // UIスレッドで送信後の処理を行う
                SwingUtilities.invokeLater(() -> handlePostSendProcess(files));
            } else {
                // Thrown into this method's own catch, so a failed script ends in the same error
                // dialog as a failed launch.
                throw new RuntimeException("PowerShellの実行に失敗しました (ExitCode: " + exitCode + ")");
            }

        } catch (Exception e) {
            e.printStackTrace();
            // The error dialog is also posted to the UI thread, since this catch runs on the
            // worker thread.
            SwingUtilities.invokeLater(() -> 
                JOptionPane.showMessageDialog(this, "送信エラーが発生しました:\n" + e.getMessage(), "エラー - DragMail", JOptionPane.ERROR_MESSAGE)
            );
        }
    }

    /**
     * PowerShellのシングルクォート文字列用に ' を '' にエスケープする
     * (PowerShellが引用符として扱う ‘ ’ ‚ ‛ も同様に二重化する)
     */
    private static String escapePs(String s) {
        // Each matched quote is written twice, so it's becomes it''s, which PowerShell reads back
        // as one quote inside a single-quoted string.
        return s.replaceAll("(['\u2018\u2019\u201A\u201B])", "$1$1");
    }

    /**
     * UIスレッド上での送信後完了ダイアログ・アーカイブ確認
     */
    private void handlePostSendProcess(List<File> files) {
        String msg = "Outlook経由でメールの送信が完了しました！\n\n添付ファイルを世代管理（元のフォルダーへバックアップ保存）しますか？";
        // The files list is the same one dropped earlier, so archiving copies what was attached.
        int option = JOptionPane.showConfirmDialog(this, msg, "世代管理の確認 - DragMail", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

        if (option == JOptionPane.YES_OPTION) {
            archiveFiles(files);
        }
    }

    /**
     * 添付ファイルを元フォルダーのタイムスタンプ付きファイル名でコピー保存する（世代管理）
     */
    private void archiveFiles(List<File> files) {
        // One timestamp is shared by the whole batch, so every copy from one run carries the same
        // suffix; with second resolution, a second run within the same second would replace those
        // copies.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        int successCount = 0;

        for (File srcFile : files) {
            File parentDir = srcFile.getParentFile();
            
            // ファイル名と拡張子の分離
            String baseName = srcFile.getName();
            String newName;
            // lastIndexOf splits at the final dot, so report.tar.gz becomes report.tar_ plus the
            // timestamp plus .gz.
            int dotIndex = baseName.lastIndexOf('.');
            // A dot at index 0, as in .profile, is not treated as an extension, so the name
            // becomes .profile_ plus the timestamp.
            if (dotIndex > 0) {
                String name = baseName.substring(0, dotIndex);
                String ext = baseName.substring(dotIndex);
                newName = name + "_" + timestamp + ext;
            } else {
                newName = baseName + "_" + timestamp;
            }

            // The copy is placed in the source file's own directory.
            File destFile = new File(parentDir, newName);

            try {
                // 元ファイルの移動・削除はしない
                Files.copy(srcFile.toPath(), destFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                // A failed copy is printed and skipped, so the count reported below covers only
                // the copies that succeeded.
                successCount++;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        JOptionPane.showMessageDialog(this, 
            String.format("%d 件のファイルを元のフォルダーへバックアップ保存しました。", successCount), 
            "世代管理完了 - DragMail", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * 起動時にコマンドライン引数から差出人、宛先、件名、本文を受け取る
     */
    public static void main(String[] args) {
        // 引数がなければ既定値を使う
        String from = args.length > 0 ? args[0] : "sender@example.com";
        // Arguments are positional: supplying only the first keeps the defaults for recipient,
        // subject and body.
        String to = args.length > 1 ? args[1] : "receiver@example.com";
        String subject = args.length > 2 ? args[2] : "件名を入力";
        String body = args.length > 3 ? args[3] : "本文を入力してください。";

        // Swingの起動
        SwingUtilities.invokeLater(() -> {
            // The frame is built inside invokeLater so that all Swing construction happens on the
            // event dispatch thread.
            DragMail app = new DragMail(from, to, subject, body);
            app.setVisible(true);
        });
    }
}
