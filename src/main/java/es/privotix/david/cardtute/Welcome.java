/*
 * Main menu screen. onCreate inflates the welcome layout and gives each menu button a click
 * listener. Each listener calls a private helper that starts one other activity with an explicit
 * Intent. Welcome never calls finish, so every screen it opens sits above it, and the back button
 * returns here.
 */
package es.privotix.david.cardtute;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;

public class Welcome extends Activity {


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before the findViewById calls below, because they look up views in this
        // layout and would return null without it.
        setContentView(R.layout.welcome);

        Button btnPlay = (Button) findViewById(R.id.btnPlay);
        btnPlay.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                startGame();
            }
        });

        Button btnHelp = (Button) findViewById(R.id.btnHelp);
        btnHelp.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                showHelp();
            }
        });
        Button btnPlayBT = (Button) findViewById(R.id.btnPlayBT);
        btnPlayBT.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                startGameBT();
            }
        });
        Button btnOptions = (Button) findViewById(R.id.btnOptions);
        btnOptions.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                showOptions();
            }
        });
        Button btnOnline = (Button) findViewById(R.id.btnOnLine);
        btnOnline.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                startOnlineGame();
            }
        });
        Button btnRate = (Button) findViewById(R.id.btnRate);
        // The rate button gets no click listener. LinkMovementMethod makes links in its text
        // respond to touches instead.
        btnRate.setMovementMethod(LinkMovementMethod.getInstance());

        // This runs at the end of every onCreate, including when the activity is recreated after a
        // configuration change. Each time, the AutoPubli screen is started again and opens above
        // this menu.
        startPubli();
    }

    private void startOnlineGame() {
        Intent onlineIntent = new Intent(this, OnlineIntro.class);
        startActivity(onlineIntent);
    }

    private void showOptions() {
        Intent optionsIntent = new Intent(this, Config.class);
        startActivity(optionsIntent);
    }

    private void startPubli() {
        Intent publiIntent = new Intent(this, AutoPubli.class);
        startActivity(publiIntent);
    }
    private void startGame() {
        Intent gameIntent = new Intent(this, SelectPlayers.class);
        startActivity(gameIntent);
    }
    private void startGameBT() {
        Intent gameIntent = new Intent(this, SelectPlayersBT1.class);
        startActivity(gameIntent);
    }

    private void showHelp() {
        Intent helpIntent = new Intent(this, Help.class);
        startActivity(helpIntent);
    }
}
