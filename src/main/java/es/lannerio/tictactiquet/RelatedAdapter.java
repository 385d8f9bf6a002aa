/*
 * Fills a RecyclerView with one list_related row for each Related entry of a Ticket. The
 * constructor reads the related list and the enrolled user's name from the ticket once. Each bind
 * fills the name, type and seat texts and passes switch toggles, with the row's position, to the
 * caller's OnSwitchToggleListener.
 */
package es.lannerio.tictactiquet;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.switchmaterial.SwitchMaterial;

import es.lannerio.tictactiquet.models.Related;
import es.lannerio.tictactiquet.models.Ticket;

import java.util.List;

public class RelatedAdapter extends RecyclerView.Adapter<RelatedAdapter.RelatedViewHolder> {

    /**
     * The ticket's own list, not a copy; its size drives getItemCount.
     */
    private List<Related> itemList;
    /**
     * The same name is shown on every row, taken from the ticket's enrollment and not from each
     * Related entry.
     */
    private String userName;
    private OnSwitchToggleListener listener;

    public interface OnSwitchToggleListener {
        void onSwitchToggle(int position, boolean isChecked);
    }

    /**
     * Reads ticket.getEnrollment().getUser() at once, so the ticket, its enrollment and its user
     * must all be non-null.
     */
    public RelatedAdapter( Ticket ticket, OnSwitchToggleListener listener ) {
        this.itemList = ticket.getRelated();
        this.userName = ticket.getEnrollment().getUser().getName();
        this.listener = listener;
    }

    /**
     * Holds the row's child views so binding does not repeat findViewById.
     */
    public static class RelatedViewHolder extends RecyclerView.ViewHolder {
        TextView txtRelatedListName;
        TextView txtRelatedListType;
        TextView txtRelatedListSeats;
        TextView txtRelatedListCheckoutTime;
        ConstraintLayout tagRelatedListValidated;
        ConstraintLayout tagRelatedListCheckout;
        SwitchMaterial switchItem;

        public RelatedViewHolder(View view) {
            super(view);
            txtRelatedListName = view.findViewById(R.id.txtRelatedListName);
            txtRelatedListType = view.findViewById(R.id.txtRelatedListType);
            txtRelatedListSeats = view.findViewById(R.id.txtRelatedListSeats);
            txtRelatedListCheckoutTime = view.findViewById(R.id.txtRelatedListCheckoutTime);
            tagRelatedListValidated = view.findViewById(R.id.tagRelatedListValidated);
            tagRelatedListCheckout = view.findViewById(R.id.tagRelatedListCheckout);
            switchItem = view.findViewById(R.id.switch1);
        }
    }

    @NonNull
    @Override
    public RelatedViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the parent itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_related, parent, false);
        return new RelatedViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RelatedViewHolder holder, int position) {
        Related related = itemList.get(position);
        holder.txtRelatedListName.setText( userName );

        String seatInfo = "";

        // A seat line such as "A - 3 - 12" is built only when the area name is non-empty;
        // otherwise the line stays empty.
        if ( !related.getAreaName().isEmpty() ) {
            seatInfo = String.format("%s - %s - %s", related.getAreaName(), related.getRowName(), related.getSeatName());
        }

        // The empty string is set explicitly so a recycled row does not keep the previous item's
        // seat text.
        holder.txtRelatedListSeats.setText(seatInfo);
        holder.txtRelatedListType.setText(related.getName());

        // The listener is replaced on every bind, and it reports the position that was bound at
        // that moment.
        holder.switchItem.setOnCheckedChangeListener((buttonView, isChecked) ->
                listener.onSwitchToggle(position, isChecked));
    }

    @Override
    public int getItemCount() {
        return itemList.size();
    }

}
