/*
 * Builds and holds one row view for a contact group in the group manager screen. The constructor
 * inflates the row and shows the group's title and contact count. Later calls set the row id, the
 * click handler, the checked state and whether the checkbox is visible.
 */
package com.netease.ca.activity;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.netease.ca.R;
import com.netease.ca.data.model.ContactGroup;
import com.netease.ca.search.AccountManager;
import com.netease.ca.util.CommonUtils;

final class GroupItemHolder {

    private GroupManagerActivity activity; // 宿主
    
    View itemView; // 群组项根视图
    TextView nameView; // 群组名称显示视图
    TextView countView; // 联系人数量显示视图
    private ImageView checkBox; // 选中框
    ContactGroup group; // 群组实体
    /**
     * Starts false, and the checkbox image reflects it only once setChecked has been called.
     */
    boolean checked; // 勾选状态
    
    public GroupItemHolder(GroupManagerActivity activity, ContactGroup group, LayoutInflater inflater, Context context) {
        
        this.activity = activity;
        this.group = group;
        
        /* 初始化分组项根视图 */
        itemView = inflater.inflate(R.layout.group_list_item, null);
        // Full width and a fixed 44 dip height, converted to pixels for the device density.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, CommonUtils.dipToPx(context, 44.0F));
        itemView.setLayoutParams(params);
        
        /* 设置分组名 */
        nameView = (TextView) itemView.findViewById(R.id.groupName);
        nameView.setText(this.group.title);
        
        /* 设置联系人数量 */
        int count = AccountManager.getInstance().countContactsInGroup(this.group.id);
        countView = (TextView) itemView.findViewById(R.id.groupContactCount);
        // The count is read once at construction and shown in brackets, e.g. 12 becomes (12).
        // Nothing in this class refreshes it.
        countView.setText("(" + count + ")");
        
        /* 关联选择框 */
        checkBox = (ImageView) itemView.findViewById(R.id.checkBoxImage);
    }
    
    /**
     * 设置群组项的ID
     * @param id
     */
    public final void setItemId(int id) {
        itemView.setId(id);
    }
    
    /**
     * 设置群组项的点击监听
     * @param listener
     */
    public final void setItemClickListener(View.OnClickListener listener) {
        itemView.setOnClickListener(listener);
    }
    
    /**
     * 设置分组项勾选状态
     * @param checked
     */
    public final void setChecked(boolean checked) {
        
        // The field and the image are updated together, so the stored state matches what is drawn.
        this.checked = checked;
        
        if (this.checked) {
            checkBox.setImageResource(R.drawable.checkbox_selected);
        } else {
            checkBox.setImageResource(R.drawable.checkbox_unselected);
        }
    }
    
    /**
     * 设置分组项选择框的显示状态
     * @param visible
     */
    public final void setCheckBoxVisible(boolean visible) {
        if (visible) {
            checkBox.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the box's space, so the row's layout does not shift
            // when the box is hidden.
            checkBox.setVisibility(View.INVISIBLE);
        }
    }
}
