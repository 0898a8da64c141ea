package net.alnetro.jamet.bluetooth;

public interface MessageListener {
  /**
   * {@link MessageReader#run()} が呼び出すevent handler
   * 
   * @param aMessage 受信したメッセージ
   */
  public void onMessage(Message aMessage);
};
