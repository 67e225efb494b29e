/*
 * Stand-in for the push service, which can't be had here: the Service base of MimcCoreService. It
 * answers PushChannel's intents as the push service would, by starting MimcService with the
 * intents that MimcManager reads, on channel 9. It opens a channel when a token is given, closes
 * it, acks every chat (type 1) and group (type 2) packet with a type 4 packet holding its ServerAckPacket, and
 * sends back in a batch, with a sequence, a chat packet whose recipient is its sender's own
 * account (the one account on this channel). Other packets get no answer.
 */
package com.xiaomi.mimc;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import com.xiaomi.push.mimc.MimcService;
import com.xiaomi.push.mimc.PushChannel;

import java.util.concurrent.atomic.AtomicLong;

public class hf extends Service {
    private static final AtomicLong SEQUENCES = new AtomicLong();

    protected Class<?> mJobClazz;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if (PushChannel.ACTION_OPEN.equals(action)) {
            boolean ok = !TextUtils.isEmpty(intent.getStringExtra("ext_token"));
            Intent opened = answer("com.xiaomi.push.channel_opened").putExtra("ext_succeeded", ok);
            if (!ok) {
                opened.putExtra("ext_reason", 7).putExtra("ext_reason_msg", "no token");
            }
            startService(opened);
        } else if (PushChannel.ACTION_CLOSE.equals(action)) {
            startService(answer("com.xiaomi.push.channel_closed"));
        } else if (PushChannel.ACTION_SEND.equals(action)) {
            try {
                send(Packet.parseFrom(intent.getByteArrayExtra("ext_raw_packet")));
            } catch (PacketParseException ex) {
                Logger.warn("push service stand-in: bad packet " + ex);
            }
        }
        return START_NOT_STICKY;
    }

    private void send(Packet packet) throws PacketParseException {
        if (packet.getType() != 1 && packet.getType() != 2) {
            return;
        }
        Packet ack = new Packet().setPacketId(NameGenerator.generate(8)).setType(4)
                .setPayload(Payload.wrap(new ServerAckPacket().setPacketId(packet.getPacketId()).toByteArray()));
        startService(answer("com.xiaomi.push.new_msg").putExtra("ext_raw_packet", ack.toByteArray()));
        if (packet.getType() == 1) {
            ChatPacket chat = ChatPacket.parseFrom(packet.getPayload().bytes());
            if (chat.getTo().getAccount().equals(chat.getFrom().getAccount())) {
                long sequence = SEQUENCES.incrementAndGet();
                PushBatchPacket batch = new PushBatchPacket().addPacket(packet.setSequence(sequence));
                Packet pushed = new Packet().setPacketId(NameGenerator.generate(8)).setType(6)
                        .setPayload(Payload.wrap(batch.toByteArray())).setSequence(sequence);
                startService(answer("com.xiaomi.push.new_msg").putExtra("ext_raw_packet", pushed.toByteArray()));
            }
        }
    }

    private Intent answer(String action) {
        return new Intent(this, MimcService.class).setAction(action).putExtra("ext_chid", "9");
    }
}
