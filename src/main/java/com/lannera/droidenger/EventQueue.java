package com.lannera.droidenger;

/**
 * Type of the service's presenceQueue field, which nothing reads or writes.
 */
final class EventQueue {
}
