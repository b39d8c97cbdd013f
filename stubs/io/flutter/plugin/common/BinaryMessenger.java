/*
 * Stand-in for the Flutter embedding's BinaryMessenger: method channels register their handlers
 * on it by channel name. Messages are not encoded; the Dart side's calls arrive as MethodCalls.
 */
package io.flutter.plugin.common;

public interface BinaryMessenger {
    void setMessageHandler(String channel, MethodChannel.MethodCallHandler handler);
}
