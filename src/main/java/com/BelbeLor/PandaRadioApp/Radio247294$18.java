package com.BelbeLor.PandaRadioApp;

import android.widget.Toast;

final class Radio247294$18 implements Runnable
{
    final Radio247294 this$0;

    Radio247294$18(Radio247294 radio247294)
    {
        this$0 = radio247294;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        // 1 is the value of Toast.LENGTH_LONG.
        Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
    }
}
