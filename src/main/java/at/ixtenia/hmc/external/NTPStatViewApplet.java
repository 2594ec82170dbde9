package at.ixtenia.hmc.external;

/** Applet wrapper. */
public final class NTPStatViewApplet extends NTPStatView.AppletImpl {}
