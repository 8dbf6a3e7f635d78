/**
 * Holds a reference to the main game state.
 */
public class GameRef
{
    /**
     * The field is public and not final, so whoever holds this GameRef may replace the MenuScreen.
     */
    public MenuScreen game;

    public GameRef(MenuScreen game)
    {
        this.game = game;
    }
}
