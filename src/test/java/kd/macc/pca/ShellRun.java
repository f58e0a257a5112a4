package kd.macc.pca;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import kd.bos.entity.datamodel.IDataModel;
import standin.Screen;
import standin.Shell;

/** Drives the stand-in host through its shell, as a user does, and collects what it prints. */
public final class ShellRun {
    private final Shell shell = new Shell(new PrintStream(new ByteArrayOutputStream()));

    public List<String> run(String... lines) {
        List<String> out = new ArrayList<>();
        for (String line : lines) {
            out.addAll(shell.run(line));
        }
        return out;
    }

    public List<String> script(String path) throws IOException {
        return run(Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8).toArray(new String[0]));
    }

    /** The model of the form on top. */
    public IDataModel model() {
        return Screen.top().getModel();
    }
}
