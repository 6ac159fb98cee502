package com.pritevik.bridge.hud;

/** mode 0: tick shield mỗi 400ms · mode khác: quét lại mỗi 1s (lỗi → ghi log). */
public final class PollTask implements Runnable {

   /**
    * Mode 0 ticks the shield every 400 ms and any other value rescans every 1 s. The task reposts
    * itself on the same handler.
    */
   public final int mode; public final WynReader w;

   public PollTask(WynReader w, int mode) { this.mode = mode; this.w = w; }

   @Override
   public final void run() {
      switch (this.mode) {
         case 0:
            try {
               if (WynReader.getShield(this.w) != null) {
                  WynReader.getShield(this.w).refresh();
               }
            } catch (Exception runtime) {
            }
            // The repost runs even when refresh() throws, so the 400 ms loop never stops. Errors are
            // dropped.
            WynReader.getHandler(this.w).postDelayed(this, 400);
            break;
         default:
            try {
               WynReader.scanNow(this.w);
            } catch (Exception e) {
               WynReader.setLastDump("scan error: " + e);
            }
            // The task reschedules after a failed scan too. Only the last error text is kept, in
            // the last dump.
            WynReader.getHandler(this.w).postDelayed(this, 1000);
      }
   }
}
