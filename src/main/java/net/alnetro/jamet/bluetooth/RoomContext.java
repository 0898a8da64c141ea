package net.alnetro.jamet.bluetooth;

/**
 * {@link MessageWriter} の所有者を表す目印のインターフェース
 */
public interface RoomContext {
};
