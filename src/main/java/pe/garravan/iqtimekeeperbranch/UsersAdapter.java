/*
 * Fills one list row per User with the full name and a check mark that is visible only on the row
 * whose position equals the stored selected index. Rows are recycled: a new row is inflated and
 * its views cached in a holder kept as the view tag, while a reused row gets its holder back from
 * that tag.
 */
package pe.garravan.iqtimekeeperbranch;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import pe.garravan.iqtimekeeperbranch.networking.pojo.User;

public class UsersAdapter extends ArrayAdapter<User> {

    /**
     * Position of the checked row; the starting value -1 matches no position, so no row is
     * checked.
     */
    private int mSelectedItem;
    Context context;
    int layoutResID;
    List<User> userList;

    public UsersAdapter(Context context, int layoutResourceID, List<User> listUsers) {
        super(context, layoutResourceID, listUsers);
        this.context = context;
        this.userList = listUsers;
        this.layoutResID = layoutResourceID;

        mSelectedItem = -1;
    }

    public int getSelectedItem() {
        return mSelectedItem;
    }

    /**
     * Only rows drawn after this call reflect the new value, so the list has to be redrawn for the
     * check mark to move.
     */
    public void setSelectedItem(int selectedItem) {
        this.mSelectedItem = selectedItem;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        UserItemHolder userHolder;
        if (convertView == null) {
            // The context must be an Activity, because its layout inflater is reached through this
            // cast.
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            userHolder = new UserItemHolder();
            convertView = inflater.inflate(layoutResID, parent, false);

            userHolder.userName = convertView.findViewById(R.id.user_name_text_view);
            userHolder.drawerSeparator = convertView.findViewById(R.id.drawer_separator);
            userHolder.checkImage = convertView.findViewById(R.id.user_checked_image);


            convertView.setTag(userHolder);
        } else {
            userHolder = (UserItemHolder) convertView.getTag();
        }

        User userItem = userList.get(position);

        userHolder.userName.setText(userItem.firstName + " " + userItem.lastName);
        // Every row sets the check visibility explicitly, so a recycled row that was checked
        // before is cleared when it shows another position.
        userHolder.checkImage.setVisibility(position != mSelectedItem? View.INVISIBLE : View.VISIBLE);

        return convertView;
    }

    private static class UserItemHolder {
        TextView userName;
        View drawerSeparator;
        ImageView checkImage;
    }
}
