/*
 * Passes the "message" string extra of each broadcast to a shared Handler, inside a Bundle under
 * the same key; when no handler is set, the message is dropped.
 */
package app.work.stats;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

public class MessageReceiver extends BroadcastReceiver {

    /**
     * Static, so setHandler on any instance sets it for every receiver.
     */
    public static Handler handler;

    public void setHandler(Handler hdlr)
    {
        handler = hdlr;
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        Bundle b = intent.getExtras();
        String message = b.getString("message");
        if(handler != null) {
            Message msg = new Message();
            Bundle msgData = new Bundle();
            msgData.putString("message", message);
            msg.setData(msgData);
            handler.sendMessage(msg);
        }
    } ;

}
