package expo.modules.bgdownload;

public final class R {
  private R() {}
}
