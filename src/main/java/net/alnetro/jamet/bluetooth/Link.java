package net.alnetro.jamet.bluetooth;

import java.io.IOException;

import javax.bluetooth.ServiceRecord;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

public final class Link {
  /**
   * 双方向転送のラッパー,
   * 他のデバイスに繋がっているStreamConnectionから {@link OutputConnection} を使用して
   * {@link DataOutputStream} を開くのに使う
   */
  private StreamConnection connection;

  /**
   * {@link DataInputStream} をリモートパーティから動作させ単一の
   * {@link MessageListener} オブジェクトに
   * 受け取ったメッセージを送る
   */
  private MessageReader reader;

  /**
   * {@link DataOutputStream} をリモートと繋がるために動かし、
   * Messageオブジェクトを出力し、送る
   */
  private MessageWriter writer;

  /**
   * このリンクの先にいる参加者を見分けるのに使用する
   * サーバーとして
   */
  public int id;

  /**
   * 参加者が選んだ名前
   */
  public String name;

  /**
   * This constructor is used on server side,
   * wrapping an already accepted connection and
   * initalizing the necessary
   * {@link MessageReader}, {@link MessageWriter}
   *
   * @param connection has already opened by {@link StreamConnectionNotifier#acceptAndOpen()}
   * @param listener receives the incoming messages
   * @param context owner of the writer
   */
  public Link(
      StreamConnection connection,
      MessageListener listener,
      RoomContext context
      ) throws IOException {
    this.connection = connection;
    this.reader = new MessageReader(
        connection,
        listener
        );
    this.writer = new MessageWriter(
        connection,
        context
        );
  }

  /**
   * This constructor is used on client side,
   * opening an connection on {@link Connector} and
   * initalizing the necessary
   * {@link MessageReader}, {@link MessageWriter}
   *
   * @param serviceRecord that found on a nearby device
   * @param listener receives the incoming messages
   * @param context owner of the writer
   */
  public Link(
      ServiceRecord serviceRecord,
      MessageListener listener,
      RoomContext context
      ) throws IOException {
    String connUrl = serviceRecord.getConnectionURL(
        ServiceRecord.NOAUTHENTICATE_NOENCRYPT,
        false
        );

    this.connection = (StreamConnection)Connector.open(connUrl);
    this.reader = new MessageReader(
        this.connection,
        listener
        );
    this.writer = new MessageWriter(
        this.connection,
        context
        );
  }

  /**
   * リンクの先にいる人に直接送る，
   * サーバー（ホスト）を経由して送らない。
   *
   * @param aMessage 送信するメッセージ
   */
  public final void send(Message aMessage) {
    this.writer.enqueue(aMessage);
  }

  /**
   * 個人間の接続を閉じる，関連付けられた
   * {@link MessageReader}, {@link MessageWriter} を止める
   */
  public final void close() {
    this.reader.stop();
    this.writer.stop();

    try {
      this.connection.close();
    } catch (IOException e) {
    }
  }
};
