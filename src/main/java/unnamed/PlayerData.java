/*
 * Keeps points per game in a record store named after the player, with one record per game holding
 * the points as decimal text. init must run first, because it sets the store name and this game's
 * record id. setPoints fills the store with "0" records until this game's record exists, so every
 * id from 1 upward parses as a number. getPoints reads only this game's record, while
 * getTotalPoints adds up all of them.
 */
package unnamed;

import javax.microedition.rms.RecordStore;

// 平台的乐玩积分：玩家的记录库里每个游戏一条记录，重启后仍在
public class PlayerData {
    private static String storeName;
    private static int gameRecord;

    final Main midlet;

    public PlayerData(Main midlet) {
        this.midlet = midlet;
    }

    // gameId: 本游戏的记录号；playerId: 玩家的记录库
    public static void init(int gameId, int playerId) {
        gameRecord = gameId;
        storeName = "points" + playerId;
    }

    // 本游戏的积分
    public static int getPoints() {
        return sumPoints(gameRecord, gameRecord);
    }

    public static void setPoints(int points) {
        try {
            RecordStore rs = RecordStore.openRecordStore(storeName, true);
            byte[] data = String.valueOf(points).getBytes();

            // Record ids start at 1 and rise by one per add; with gameRecord 3 and an empty store,
            // this adds ids 1, 2 and 3, each holding "0", and then overwrites 3.
            while (rs.getNextRecordID() <= gameRecord) {
                rs.addRecord(new byte[] {'0'}, 0, 1);
            }

            rs.setRecord(gameRecord, data, 0, data.length);
            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 玩家在各个游戏里的积分之和
    public static int getTotalPoints() {
        return sumPoints(1, Integer.MAX_VALUE);
    }

    /**
     * The loop also stops at getNextRecordID, so the Integer.MAX_VALUE bound from getTotalPoints
     * never runs past the last record. Any exception, such as a record that does not parse, ends
     * the loop and returns the sum so far.
     */
    private static int sumPoints(int firstId, int lastId) {
        int sum = 0;

        try {
            RecordStore rs = RecordStore.openRecordStore(storeName, true);

            for (int id = firstId; id <= lastId && id < rs.getNextRecordID(); id++) {
                sum += Integer.parseInt(new String(rs.getRecord(id)));
            }

            rs.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return sum;
    }
}
