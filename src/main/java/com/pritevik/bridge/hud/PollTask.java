package com.pritevik.bridge.hud;

/** mode 0: tick shield mỗi 400ms · mode khác: quét lại mỗi 1s (lỗi → ghi log). */
public final class PollTask implements Runnable {

   /**
    * Mode 0 ticks the shield every 400 ms and any other value rescans every 1 s. The task reposts
    * itself on the same handler.
    */
   public final int mode; public final WynReader reader;

   public PollTask(WynReader reader, int mode) { this.mode = mode; this.reader = reader; }

   @Override
   public final void run() {
      switch (this.mode) {
         case 0:
            try {
               if (WynReader.getShield(this.reader) != null) {
                  WynReader.getShield(this.reader).refresh();
               }
            } catch (Exception e) {
            }
            // The repost runs even when refresh() throws, so the 400 ms loop never stops. Errors are
            // dropped.
            WynReader.getHandler(this.reader).postDelayed(this, 400);
            break;
         default:
            try {
               WynReader.scanNow(this.reader);
            } catch (Exception e) {
               WynReader.setLastDump("scan error: " + e);
            }
            // The task reschedules after a failed scan too. Only the last error text is kept, in
            // the last dump.
            WynReader.getHandler(this.reader).postDelayed(this, 1000);
      }
   }
}
