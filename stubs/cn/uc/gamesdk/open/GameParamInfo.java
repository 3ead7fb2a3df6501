// Stand-in for the UC game SDK (not served by any registry): the game's id and orientation.
package cn.uc.gamesdk.open;

public class GameParamInfo {
    int gameId;
    UCOrientation orientation;

    public void setGameId(int gameId) {
        this.gameId = gameId;
    }

    public void setOrientation(UCOrientation orientation) {
        this.orientation = orientation;
    }
}
