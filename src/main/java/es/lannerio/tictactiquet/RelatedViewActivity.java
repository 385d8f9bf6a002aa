/*
 * Shows the related items of one ticket. The caller serializes the ticket to JSON and passes it
 * through start() in the "Json" extra. onCreate parses that string with Gson and hands the Ticket
 * to a RelatedAdapter in a vertical list. Switch toggles are only logged at debug level.
 * CrashReportingTree ignores debug priority, so these logs do not reach Crashlytics.
 */
package es.lannerio.tictactiquet;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;

import es.lannerio.tictactiquet.models.Ticket;

import timber.log.Timber;

public class RelatedViewActivity extends AppCompatActivity {

    private Ticket ticket = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        setContentView(R.layout.activity_related_view);
        // Edge-to-edge drawing puts content under the system bars, so the root view is padded by
        // their insets.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.main), (v, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            v.setPadding(systemBars.left, systemBars.top, systemBars.right, systemBars.bottom);
            return insets;
        });

        Bundle bundle = getIntent().getExtras();

        // Without the extra, ticket stays null and the RelatedAdapter constructor cannot read it.
        if(bundle != null &&  bundle.containsKey("Json")) {
            String str = bundle.getString("Json");
            Gson gson = new Gson();
            ticket = gson.fromJson(str, Ticket.class);
        }

        RecyclerView recyclerView = findViewById(R.id.listRelated);
        recyclerView.setLayoutManager( new LinearLayoutManager(this) );
        RelatedAdapter adapter = new RelatedAdapter( ticket, (position, isChecked) -> {
            Timber.tag("RecyclerView").d("Item " + position + " toggle: " + isChecked );
        });

        recyclerView.setAdapter(adapter);

    }

    /**
     * The "Json" key must match the one read in onCreate, and str must be a Ticket serialized in a
     * form Gson can parse back.
     */
    public static void start(Context context, String str) {
        Intent intent = new Intent(context, RelatedViewActivity.class );
        intent.putExtra("Json", str);
        context.startActivity(intent);
    }
}
