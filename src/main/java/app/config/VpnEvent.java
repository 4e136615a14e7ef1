/*
 * Plain constants naming states and events of the VPN service, with no fields or behaviour.
 */
package app.config;

public enum VpnEvent {
    Disconnected,
    Disconnect,
    Disconnecting,
    Connect,
    OnCreate,
    Resume,
    Destroy,
    Updated,
    Pause,
    NotificationTap,
    Idle,
    Update,
    Updating,
    Connected,
    Connecting,
    DummyPreLoad
}
