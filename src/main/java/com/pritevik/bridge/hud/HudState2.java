package com.pritevik.bridge.hud;

/** Trạng thái HUD. */
public final class HudState2 { public boolean connected; public int rpm, temperature, speed; }
