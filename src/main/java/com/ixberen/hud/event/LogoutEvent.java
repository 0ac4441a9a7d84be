package com.ixberen.hud.event;

/** Posted when the user logs out or deletes the account. */
public class LogoutEvent {
}
