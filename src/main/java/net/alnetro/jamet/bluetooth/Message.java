/*
 * Holds one room packet: a type code, the sender's name, a body, a recipient name and a slotId
 * that Room compares with Link IDs. MessageReader reads and MessageWriter writes these fields in a
 * fixed order: a byte, three UTF strings, then an int. toString gives a newline-separated text
 * form.
 */
package net.alnetro.jamet.bluetooth;

public final class Message {
  public final static byte
    /**
     * ホストを通じて送るメッセージ、
     * slotId が指定されていればその参加者だけに届く
     */
    PRIVATE = 0,

    /**
     * 参加者のニックネームを覚えた時
     */
    GREETING = 1,

    /**
     * 参加者が部屋に参加した合図
     */
    JOIN = 2,

    /**
     * 参加者が途中で退室する時
     */
    LEFT = 3,

    /**
     * ホストが部屋を閉じる時
     */
    WILLDISCONNECT = 4,

    /**
     * 参加者が接続に成功したとき
     */
    WELCOME = 8;

  /**
   * 送り先の参加者のニックネーム，
   * 参加者同士を識別するのにニックネームに依存しているため
   * ニックネームが重複しない設計が必要
   *
   * `null` なら全員の受け取る
   */
  public String recipient = null;

  /**
   * 送り主のニックネーム
   */
  public String name = null;

  /**
   * メッセージの種類
   */
  public byte type;

  /**
   * メッセージの本文
   * 送信時にメッセージの種類によって内容が大きく異なる
   */
  public String body = null;

  /**
   * Link ID of a participant. Room uses it to find the link for GREETING and LEFT, and for a
   * PRIVATE message any value above -1 selects a single recipient.
   */
  public int slotId;

  public Message() {
  }

  /**
   * Leaves slotId at 0; within the class it is reached only through the five-argument constructor.
   */
  private Message(
      byte type,
      String name,
      String body,
      String recipient
      ) {
    this.type = type;
    this.name = name;
    this.body = body;
    this.recipient = recipient;
  }

  public Message(
      byte type,
      String name,
      String body,
      String recipient,
      int slotId
      ) {
    this(type, name, body, recipient);
    this.slotId = slotId;
  }

  /**
   * Null fields become placeholders. For example, type 1, name "A", and a null body and recipient
   * give "1\nA\n@nobody\n@everyone".
   */
  public final String toString() {
    String aBuf = String.valueOf(this.type);
    aBuf = (this.name != null?
       new StringBuffer().append(aBuf).append("\n").append(this.name).toString()
       : new StringBuffer().append(aBuf).append("\n@ananymous").toString());
    aBuf = (this.body != null?
       new StringBuffer().append(aBuf).append("\n").append(this.body).toString()
       : new StringBuffer().append(aBuf).append("\n@nobody").toString());
    aBuf = (this.recipient != null?
       new StringBuffer().append(aBuf).append("\n").append(this.recipient).toString()
       : new StringBuffer().append(aBuf).append("\n@everyone").toString());
    return aBuf;
  }
};
