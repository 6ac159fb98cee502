// Stand-in for androidx.core's font request reply (no registry serves it).
package app.font;

import callback.ResultConsumer;
import common.NavCallback;

public final class FontReply implements ResultConsumer {
    public final NavCallback request;

    public FontReply(NavCallback request) {
        this.request = request;
    }

    // A fetched typeface goes to the request's callback (CallbackRunnable case 0).
    @Override
    public void deliver(Object value) {
        FontResult result = (FontResult) value;
        if (result != null && result.typeface != null) new CallbackRunnable(null, request, result.typeface, 0).run();
    }
}
