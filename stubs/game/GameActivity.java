// Stand-in for the game's own activity, which belongs to the game's engine and is not part of
// this project: it only shows that the launcher has handed over to the game.
package game;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class GameActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setText("The game has started.");
        setContentView(text);
    }
}
