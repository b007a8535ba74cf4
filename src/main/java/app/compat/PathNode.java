package app.compat;

import android.graphics.Path;

import androidx.core.graphics.PathParser;

/**
 * One command of SVG-style path data: its letter and its numbers. toPath hands the nodes to
 * androidx's PathParser, which draws them.
 */
public final class PathNode {
    public char type;
    public float[] params;

    public static void toPath(PathNode[] nodes, Path path) {
        StringBuilder data = new StringBuilder();
        for (PathNode node : nodes) {
            data.append(node.type);
            for (int i = 0; i < node.params.length; i++) {
                data.append(i == 0 ? "" : ",").append(node.params[i]);
            }
        }
        PathParser.nodesToPath(PathParser.createNodesFromPathData(data.toString()), path);
    }
}
