package listwidget;

import android.content.Context;
import android.widget.ListView;

/** List view. */
public class ItemListView extends ListView {
    public ItemListView(Context context) {
        super(context);
    }
}
