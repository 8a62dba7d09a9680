package app.fentelix.meeting;

import android.content.Context;

import java.io.File;

/** 用户 workspace 目录（应用内部文件下）；助理笔记在其 "fentelix voice" 子目录留一份副本。 */
public final class FentelixFsBridge {

    private FentelixFsBridge() {}

    /** Created when missing. */
    public static File workspace(Context ctx) {
        File dir = new File(ctx.getFilesDir(), "workspace");
        if (!dir.isDirectory()) dir.mkdirs();
        return dir;
    }
}
