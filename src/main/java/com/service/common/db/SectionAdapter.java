/*
 * List adapter for a sectioned menu of SectionItem entries. Normal rows have a title, an optional
 * subtitle and a bitmap, drawable or icon resource, and the list can also hold header, launcher
 * header and separator rows. getView picks a layout from each item's state and type and inflates a
 * new view on every call. Only enabled Normal items are clickable. SectionItem also carries a
 * group id and title that it writes to an Intent or Bundle and reads back under the idGroup and
 * GroupDesc keys.
 */
package com.service.common.db;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.service.common.IdRes;
import com.service.common.LayoutRes;

import lib.common.util.StringUtils;

import java.util.Collections;
import java.util.List;

public class SectionAdapter extends ArrayAdapter<SectionAdapter.SectionItem> {

	private LayoutInflater inflater;

	public enum ItemType {
		Normal, Header, Separator, AppHeader
	}

	/**
	 * Layout for icon-resource rows; it is also passed to the ArrayAdapter constructor.
	 */
	private static int defaultLayout = LayoutRes.itemIcon;
	/**
	 * Same list the parent holds; getCount, getItem, getView and isEnabled read it directly, so it
	 * must not be null.
	 */
	List<SectionItem> items = Collections.emptyList();

	/**
	 *
	 * @param context
	 * @param l
	 *            List content must be not null
	 */
	public SectionAdapter(Context context, List<SectionItem> l) {
		super(context, defaultLayout, android.R.id.text1, l);

		this.inflater = LayoutInflater.from(context);
		items = l;
	}

	/**
	 * The layout parameter shadows the static field of the same name. The layout must contain
	 * text1 and text2; text2 is hidden when the subtitle is null or empty.
	 */
	private View inflateItem(int defaultLayout, SectionItem item, ViewGroup parent) {
		View resItem = this.inflater.inflate(defaultLayout, parent, false);

		TextView tvText1 = (TextView) resItem.findViewById(android.R.id.text1);
		tvText1.setText(item.getTitle());

		TextView tvText2 = (TextView) resItem.findViewById(android.R.id.text2);
		tvText2.setText(item.getSubtitle());
		tvText2.setVisibility(StringUtils.isEmpty(item.getSubtitle()) ? View.GONE : View.VISIBLE);
		return resItem;
	}

	private View inflateListItem(SectionItem item, ViewGroup parent) {
		return inflateItem(LayoutRes.itemImage, item, parent);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public SectionItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	/**
	 * Values 0 to 3 match getViewTypeCount; a disabled item keeps the type of its ItemType even
	 * though getView gives it the disabled layout.
	 */
	@Override
	public int getItemViewType(int position) {
		SectionItem item = items.get(position);
		ItemType type = item.getType();
		if (type == ItemType.Header)
			return 1;

		if (type == ItemType.Separator)
			return 2;

		if (type == ItemType.AppHeader)
			return 3;

		return 0;
	}

	/**
	 * convertView is ignored. A disabled item takes precedence over every type. For Normal items
	 * the image comes from the bitmap, then the drawable, then the icon resource, and failing all
	 * three the row is text only; so an item with both a bitmap and an icon shows the bitmap.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View listItem;

		SectionItem item = items.get(position);
		ItemType type = item.getType();

		if (!item.isEnabled2()) {
			listItem = this.inflater.inflate(LayoutRes.itemDisabled, parent, false);
		} else {
			if (type == ItemType.Header) {
				listItem = this.inflater.inflate(LayoutRes.header, parent, false);
				TextView tvText1 = (TextView) listItem.findViewById(android.R.id.text1);
				tvText1.setText(item.getTitle());
			} else if (type == ItemType.AppHeader) {
				listItem = this.inflater.inflate(LayoutRes.appHeader, parent, false);
				TextView tvText1 = (TextView) listItem.findViewById(android.R.id.text1);
				tvText1.setText(item.getTitle());
			} else if (type == ItemType.Separator) {
				listItem = this.inflater.inflate(LayoutRes.separator, parent, false);
			} else {
				if (item.hasBitmap()) {
					listItem = inflateListItem(item, parent);

					ImageView imageView = (ImageView) listItem.findViewById(IdRes.image);
					imageView.setImageBitmap(item.getBitmap());
				} else if (item.hasDrawable()) {
					listItem = inflateListItem(item, parent);

					ImageView imageView = (ImageView) listItem.findViewById(IdRes.image);
					imageView.setImageDrawable(item.getDrawable2());
				} else if (item.hasIconRes()) {
					listItem = inflateItem(defaultLayout, item, parent);
					ImageView imageView = (ImageView) listItem.findViewById(IdRes.icon);
					imageView.setImageResource(item.getIconRes());
				}  else {
					listItem = this.inflater.inflate(LayoutRes.itemText, parent, false);
					TextView tvText1 = (TextView) listItem.findViewById(android.R.id.text1);
					tvText1.setText(item.getTitle());
				}
			}
		}

		return listItem;
	}

	@Override
	public int getViewTypeCount() {
		return 4;
	}

	@Override
	public boolean isEnabled(int positon) {
		// Headers, launcher headers and separators are never clickable, and neither are disabled
		// Normal items.
		return items.get(positon).getType() == ItemType.Normal && items.get(positon).isEnabled2();
	}

	/**
	 * Row model whose type is fixed by the constructor used: the no-argument one makes a
	 * Separator, the title-only and title-with-flag ones make a Header or AppHeader, and those
	 * taking a group id (including the Intent and Bundle ones) make a Normal item.
	 */
	public static class SectionItem {
		private boolean enabled;
		protected ItemType type;
		protected int groupId;
		protected String title;
		protected String subtitle;
		private int iconRes;
		private Drawable drawable;
		private Bitmap bitmap;

		/**
		 * Separator: it has no title and group id -1.
		 */
		public SectionItem() {
			bitmap = null;
			enabled = true;
			groupId = -1;
			drawable = null;
			type = ItemType.Separator;
		}

		public SectionItem(int groupId, String title) {
			// An empty subtitle keeps text2 hidden in inflateItem.
			this(groupId, title, "");
		}

		/**
		 * The int is stored as iconRes; hasIconRes treats 0 as no icon.
		 */
		public SectionItem(int groupId, String title, int drawable) {
			this(groupId, title, "", drawable);
		}

		public SectionItem(int groupId, String title, Drawable drawable) {
			this(groupId, title, "", drawable);
		}

		public SectionItem(int groupId, String title, String subtitle) {
			this.bitmap = null;
			this.enabled = true;
			this.drawable = null;
			this.groupId = groupId;
			this.title = title;
			this.subtitle = subtitle;
			type = ItemType.Normal;
		}

		public SectionItem(int groupId, String title, String subtitle, int iconRes) {
			this(groupId, title, subtitle);
			this.iconRes = iconRes;
		}

		public SectionItem(int groupId, String title, String subtitle, Drawable drawable) {
			this(groupId, title, subtitle);
			this.drawable = drawable;
		}

		public SectionItem(Intent intent) {
			// The group id may have been stored as an int or a long. getIntExtra returns its
			// default when the extra is not an int, so a stored long is read through getLongExtra
			// and narrowed; for example, a long 7 gives the default (int) 7 = 7.
			this(intent.getIntExtra("idGroup", (int) intent.getLongExtra("idGroup", 0)), intent.getStringExtra("GroupDesc"));
		}

		public SectionItem(Bundle bundle) {
			this(bundle.getInt("idGroup"), bundle.getString("GroupDesc"));
		}

		/**
		 * Header with group -1 and no subtitle; getView shows only its title.
		 */
		public SectionItem(String title) {
			this.bitmap = null;
			this.enabled = true;
			this.groupId = -1;
			this.drawable = null;
			this.title = title;
			this.type = ItemType.Header;
		}

		public SectionItem(String title, boolean isLauncherSection) {
			this.bitmap = null;
			this.enabled = true;
			this.groupId = -1;
			this.drawable = null;
			this.title = title;
			this.type = isLauncherSection ? ItemType.AppHeader : ItemType.Header;
		}

		public String getSubtitle() {
			return subtitle;
		}

		public Drawable getDrawable2() {
			return drawable;
		}

		public int getGroupId() {
			return groupId;
		}

		public Bitmap getBitmap() {
			return bitmap;
		}

		public ItemType getType() {
			return type;
		}

		public int getIconRes() {
			return iconRes;
		}

		public String getTitle() {
			return title;
		}

		public boolean isEnabled2() {
			return enabled;
		}

		public boolean hasDrawable() {
			return drawable != null;
		}

		public boolean hasBitmap() {
			return bitmap != null;
		}

		public boolean hasIconRes() {
			return iconRes != 0;
		}

		public void saveToIntent(Intent intent) {
			// Always written as an int, which the Intent constructor reads first.
			intent.putExtra("idGroup", getGroupId());
			intent.putExtra("GroupDesc", getTitle());
		}

		/**
		 * Writes the keys that the Bundle constructor reads back.
		 */
		public void saveToBundle(Bundle bundle) {
			bundle.putInt("idGroup", getGroupId());
			bundle.putString("GroupDesc", getTitle());
		}

		public void setBitmap(Bitmap bitmap) {
			this.bitmap = bitmap;
		}

		public void setTitle(String title) {
			this.title = title;
		}

		// A header shows only its title, so the info goes there.
		public void setInfo(String info) {
			this.title = info;
		}

		public void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
	}
}
