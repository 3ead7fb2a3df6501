// Stand-in for the UC game SDK (not served by any registry): the base of an event receiver, whose
// methods annotated with @Subscribe UCGameSdk calls.
package cn.uc.gamesdk.even;

public abstract class SDKEventReceiver {
}
