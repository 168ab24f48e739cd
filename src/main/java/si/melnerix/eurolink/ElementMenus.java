/*
 * Builds the bottom bar of the element tree screen and carries out its actions, using static
 * methods that find views by id on the given activity. showBottomBar is the entry point. With
 * nothing selected it shows add buttons for the allowed child types, or a single root add button
 * chosen by detectRegion. With items or attachments selected it shows delete, move and
 * type-specific actions. New elements take the next index after Session.getMaxIndex() and a
 * numbered label, and are appended to the shared top-level Session list or to a parent's children.
 * Reordering changes those same lists in place, then redisplays through DisplayCallbacks with an
 * adjusted scroll position.
 */
package si.melnerix.eurolink;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.rendaro.androidutils.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import si.melnerix.eurolink.Item.ElementType;
import si.melnerix.eurolink.ElementsDisplayFragment.ProgressMode;
import si.melnerix.eurolink.attachments.Attachment;
import si.melnerix.eurolink.database.ElementNames;
import si.melnerix.eurolink.database.AppSettings;
import si.melnerix.eurolink.database.AppSettings.OperationMode;

/**
 * Static helpers that build the five-icon bottom bar and its overflow menus for the element tree.
 * They also add, delete and reorder elements in the top-level list or in a parent's children.
 */
public class ElementMenus {
	/**
	 * Returns the number to append to label for a new element of the given type. It is one more
	 * than the count of items of that type, raised to one past the highest numeric suffix found.
	 * Example: label "Object" with Object items "Object1" and "Object3" counts to 2 then 3, and
	 * suffix 3 raises it to 4. A null list gives 1.
	 */
	private static int nextSuffix(String label, ArrayList<Item> items, ElementType type) {
		int result = 1;
		if (items != null) {
			for (Item other : items) {
				if (other.type == type) {
					result++;
					if (other.label.startsWith(label)) {
						// replace removes every occurrence of label, not only the prefix. A label
						// equal to the base leaves an empty suffix, which fails to parse and only
						// adds to the count.
						String suffix = other.label.replace(label, "");
						try {
							int number = Integer.parseInt(suffix);
							if (number + 1 > result) {
								result = number + 1;
							}
						} catch (Exception ex) {
							// suffix is not a number, keep the running count
						}
					}
				}
			}
		}
		return result;
	}

	/**
	 * Starts from the type's string resource and uses the ElementNames name instead when one is
	 * returned. If the lookup throws, the error is logged and shown, and the resource text is
	 * kept.
	 */
	private static String resolveLabel(FragmentActivity activity, ElementType elt) {
		String result = activity.getString(elt.getTextRes());
		String rebranded = null;
		try {
			rebranded = ElementNames.getName(activity, elt);
		} catch (Exception ex) {
			Log.d("Eurolink", "error", ex);
			UiUtils.showError(activity,
				String.format(activity.getString(R.string.error_format),
					ex.getMessage()));
		}
		if (rebranded != null) {
			result = rebranded;
		}
		return result;
	}

	/**
	 * An empty or null session list falls back to the stored operation mode. Otherwise the first
	 * top-level item decides: ObjectUk means Uk, and any other type means Eu.
	 */
	public static OperationMode detectRegion(Context context) {
		OperationMode result = AppSettings.getOperationMode(context);
		if (Session.getItems() != null
			&& Session.getItems().size() > 0) {
			Item first = Session.getItems().get(0);
			if (first.type == ElementType.ObjectUk)
				result = OperationMode.Uk;
			else
				result = OperationMode.Eu;
		}
		return result;
	}

	/**
	 * Always hides overflow_menu first. The selection overflow panel then switches between GONE
	 * and VISIBLE; any state other than GONE, including INVISIBLE, becomes GONE.
	 */
	public static void toggleOverflowMenu(final FragmentActivity activity) {
		activity.findViewById(R.id.overflow_menu).setVisibility(View.GONE);
		View overflowMenu = activity.findViewById(R.id.bottom_overflow_menu_selected);
		if (overflowMenu.getVisibility() == View.GONE) {
			overflowMenu.setVisibility(View.VISIBLE);
		} else {
			overflowMenu.setVisibility(View.GONE);
		}
	}

	/**
	 * Sets up the bar for adding elements. A null element means the top-level list is shown, so
	 * only a root add button appears. Otherwise the allowed child types fill icons 1 to 4 in array
	 * order, and unused slots are made invisible but keep their place.
	 */
	private static void bindBottomIcons(final FragmentActivity activity,
		final ElementsDisplayFragment fragment, final Item element) {
		// Closes the selection overflow panel, since this bar layout has no selection actions.
		activity.findViewById(R.id.bottom_overflow_menu_selected).setVisibility(View.GONE);
		ImageView icon1 = (ImageView) activity.findViewById(R.id.eltBottomIcon1);
		ImageView icon2 = (ImageView) activity.findViewById(R.id.eltBottomIcon2);
		ImageView icon3 = (ImageView) activity.findViewById(R.id.eltBottomIcon3);
		ImageView icon4 = (ImageView) activity.findViewById(R.id.eltBottomIcon4);
		ImageView icon5 = (ImageView) activity.findViewById(R.id.eltBottomIcon5);
		// Which root type is offered depends on detectRegion: Eu adds Object and any other mode
		// adds ObjectUk.
		if (element == null) {
			try {
				OperationMode region = detectRegion(activity);
				if (region == OperationMode.Eu) {
					icon1.setImageResource(ElementType.Object.getIconRes());
					icon1.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							addRootElement(activity, fragment, ElementType.Object);
						}
					});
				} else {
					icon1.setImageResource(ElementType.ObjectUk.getIconRes());
					icon1.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View view) {
							addRootElement(activity, fragment, ElementType.ObjectUk);
						}
					});
				}
			} catch (Exception ex) {
				UiUtils.showError(activity,
					String.format(activity.getString(R.string.error_format),
						ex.getMessage()));
			}
			icon1.setVisibility(View.VISIBLE);
			icon2.setVisibility(View.INVISIBLE);
			icon3.setVisibility(View.INVISIBLE);
			icon4.setVisibility(View.INVISIBLE);
			icon5.setVisibility(View.INVISIBLE);
		} else {
			// Each listener captures types and its fixed index, so a click adds the type that was
			// shown when the bar was bound.
			final ElementType[] types = element.getAllowedChildren();
			if (types.length > 0) {
				icon1.setVisibility(View.VISIBLE);
				icon1.setImageResource(types[0].getIconRes());
				icon1.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						addChildElement(activity, fragment, element, types[0]);
					}
				});
			} else {
				icon1.setVisibility(View.INVISIBLE);
			}
			if (types.length > 1) {
				icon2.setVisibility(View.VISIBLE);
				icon2.setImageResource(types[1].getIconRes());
				icon2.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						addChildElement(activity, fragment, element, types[1]);
					}
				});
			} else {
				icon2.setVisibility(View.INVISIBLE);
			}
			if (types.length > 2) {
				icon3.setVisibility(View.VISIBLE);
				icon3.setImageResource(types[2].getIconRes());
				icon3.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						addChildElement(activity, fragment, element, types[2]);
					}
				});
			} else {
				icon3.setVisibility(View.INVISIBLE);
			}
			if (types.length > 3) {
				icon4.setVisibility(View.VISIBLE);
				icon4.setImageResource(types[3].getIconRes());
				icon4.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						addChildElement(activity, fragment, element, types[3]);
					}
				});
			} else {
				icon4.setVisibility(View.INVISIBLE);
			}
			// Icon 5 depends on the type count. Four or fewer leaves it hidden, exactly five adds
			// the fifth type directly, and more than five turns it into an overflow button.
			// Example: seven types show types 0 to 3 as icons, and the overflow lists types 4, 5
			// and 6.
			if (types.length <= 4) {
				icon5.setVisibility(View.INVISIBLE);
			} else if (types.length > 5) {
				icon5.setVisibility(View.VISIBLE);
				icon5.setImageResource(R.drawable.ic_action_overflow_light);
				icon5.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						showOverflowMenu(activity, fragment, element, types);
					}
				});
			} else {
				icon5.setVisibility(View.VISIBLE);
				icon5.setImageResource(types[4].getIconRes());
				icon5.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						addChildElement(activity, fragment, element, types[4]);
					}
				});
			}
		}
	}

	/**
	 * Any selected item or attachment switches the bar to selection actions; with neither
	 * selected, the add buttons are bound for element.
	 */
	public static void showBottomBar(final FragmentActivity activity, final DisplayCallbacks callbacks, 
		final ElementsDisplayFragment fragment, final Item element,
		final ArrayList<Item> selection, final List<Attachment> attachments) {
		if (selection.size() + attachments.size() > 0) {
			refreshBottomBar(activity, callbacks, fragment, element, selection, attachments);
		} else {
			bindBottomIcons(activity, fragment, element);
		}
	}

	/**
	 * Icons 1 to 3 are always delete, move down and move up. Icons 4 and 5 depend on whether
	 * attachments are selected and whether any selected item is a Result or ResultGraph.
	 */
	public static void bindSelectionIcons(final FragmentActivity activity, final DisplayCallbacks callbacks, 
		final ElementsDisplayFragment fragment, final Item element,
		final ArrayList<Item> selection, final List<Attachment> attachments,
		ImageView icon1, ImageView icon2, ImageView icon3, ImageView icon4, ImageView icon5) {
		icon1.setVisibility(View.VISIBLE);
		icon1.setImageResource(R.drawable.delete);
		icon1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				confirmDelete(activity, fragment, selection, attachments);
			}

		});
		icon2.setVisibility(View.VISIBLE);
		icon2.setImageResource(R.drawable.move_down);
		icon2.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				moveElementsDown(activity, callbacks, fragment, element, selection, attachments);
			}
		});
		icon3.setVisibility(View.VISIBLE);
		icon3.setImageResource(R.drawable.move_up);
		icon3.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				moveElementsUp(activity, callbacks, fragment, element, selection, attachments);
			}
		});
		// hasResults becomes true when at least one selected item is of type Result or
		// ResultGraph.
		boolean hasResults = false;
		for (Item elt : selection) {
			hasResults = hasResults || elt.type == ElementType.Result || elt.type == ElementType.ResultGraph;
		}
		// Items without results and no attachments get rename plus an overflow menu that includes
		// the change-type panel.
		if (attachments.size() == 0 && !hasResults) {
			icon4.setVisibility(View.VISIBLE);
			icon4.setImageResource(R.drawable.rename);
			icon4.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Rename edits only the first selected item's label, limited to 16 characters.
					// The entered text comes back through the activity's onActivityResult under
					// request code 8.
					Intent intent = new Intent(activity, TextEnterActivity.class);
					intent.putExtra("existing_text", selection.get(0).label);
					intent.putExtra("max_length", 16);
					activity.startActivityForResult(intent, 8);
				}
			});
			icon5.setVisibility(View.VISIBLE);
			icon5.setImageResource(R.drawable.ic_action_overflow_light);
			icon5.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					activity.findViewById(R.id.overflowChangeElementType).setVisibility(
						View.VISIBLE);
					toggleOverflowMenu(activity);
				}
			});
		} else if (attachments.size() > 0 && selection.size() == 0 && !hasResults) {
			// Attachments alone can be shared but offer no overflow menu.
			icon4.setVisibility(View.VISIBLE);
			icon4.setImageResource(R.drawable.share);
			icon4.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					// Each attachment path becomes a file Uri in one ACTION_SEND_MULTIPLE intent,
					// shown through a chooser.
					Intent intent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);
					intent.setType("text/plain");
					ArrayList<Uri> files = new ArrayList<Uri>();
					for (Attachment attachment : attachments) {
						files.add(android.net.Uri.fromFile(new File(attachment.getPath())));
					}
					intent.putParcelableArrayListExtra(android.content.Intent.EXTRA_STREAM, files);
					activity.startActivity(
						Intent.createChooser(intent, activity.getString(R.string.share_title)));
				}
			});
			icon5.setVisibility(View.INVISIBLE);
		} else if (hasResults && attachments.size() == 0 && selection.size() == 0) {
			icon4.setVisibility(View.VISIBLE);
			icon4.setImageResource(R.drawable.copy);
			icon4.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Item[] array = new Item[selection.size()];
					selection.toArray(array);
					MeasurementsDisplayFragment.copyToClipboard(
						activity.getApplicationContext(), array);
				}
			});
			icon5.setVisibility(View.VISIBLE);
			icon5.setImageResource(R.drawable.share);
			icon5.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Item[] array = new Item[selection.size()];
					selection.toArray(array);
					MeasurementsDisplayFragment.shareMeasurements(activity, array);
				}
			});
		} else if (hasResults && attachments.size() == 0 && selection.size() > 0) {
			// A selection containing results gets no rename. Its overflow menu hides the
			// change-type panel, so that option is not offered for result items.
			icon4.setVisibility(View.INVISIBLE);
			icon5.setVisibility(View.VISIBLE);
			icon5.setImageResource(R.drawable.ic_action_overflow_light);
			icon5.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					activity.findViewById(R.id.overflowChangeElementType).setVisibility(
						View.GONE);
					toggleOverflowMenu(activity);
				}
			});
		} else {
			icon4.setVisibility(View.INVISIBLE);
			icon5.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Deletion runs only when the user picks proceed; cancel has no listener. A failure in
	 * deleteElements is shown as an error message.
	 */
	private static void confirmDelete(final FragmentActivity activity, final ElementsDisplayFragment fragment,
		final ArrayList<Item> selection, final List<Attachment> attachments) {
		PopupDialogs.showYesNoDialog(activity,
			activity.getString(R.string.confirmDelete),
			R.string.proceed, R.string.cancel,
			new OnClickListener() {
				@Override
				public void onClick(View v) {
					try {
						fragment.deleteElements(selection, attachments);
					} catch (Exception ex) {
						UiUtils.showError(activity,
							String.format(activity.getString(R.string.error_format),
								ex.getMessage()));
					}
				}
			},
			null);
	}

	/**
	 * The label is computed before the new element joins the top-level list, so it does not count
	 * itself. The new element is appended last, and the view scrolls to that last index.
	 */
	private static void addRootElement(final FragmentActivity activity,
		final ElementsDisplayFragment fragment, ElementType elementType) {
		// Using one past Session.getMaxIndex() gives the new item a higher index than the highest
		// that Session reports.
		int newIndex = Session.getMaxIndex() + 1;
		final Item element = new Item(newIndex);
		element.type = elementType;
		String text = resolveLabel(activity, elementType);
		element.label = text
			+ nextSuffix(text, Session.getItems(), elementType);
		Session.getItems().add(element);
		ArrayList<Item> items = Session.getItems();
		final ListScrollPosition position = new ListScrollPosition(items.size() - 1, 0);
		fragment.loadElement(null, position, ProgressMode.No);
	}

	private static void addChildElement(final FragmentActivity activity,
		final ElementsDisplayFragment fragment, final Item parent,
		ElementType elementType) {
		// The label is numbered against the parent's current children before the new element is
		// added. A parent with no child list gets suffix 1, and the list is created only
		// afterwards.
		int newIndex = Session.getMaxIndex() + 1;
		final Item element = new Item(newIndex);
		element.type = elementType;
		String text = resolveLabel(activity, elementType);
		element.label = text
			+ nextSuffix(text, parent.children, elementType);
		if (parent.children == null) {
			parent.children = new ArrayList<Item>();
		}
		parent.children.add(element);
		ArrayList<Item> items = parent.children;
		// The new child is last, so the reload scrolls to the final row of the parent's list.
		final ListScrollPosition position = new ListScrollPosition(items.size() - 1, 0);
		fragment.loadElement(parent, position, ProgressMode.No);
	}

	/**
	 * Lists the child types past the first four, which is used only when there are more than five.
	 * Calling it again while the menu is visible closes it.
	 */
	private static void showOverflowMenu(final FragmentActivity activity,
		final ElementsDisplayFragment fragment, final Item element,
		final ElementType[] types) {
		activity.findViewById(R.id.overflow_menu).setVisibility(View.GONE);
		LinearLayout overflowMenu = (LinearLayout) activity.findViewById(R.id.bottom_overflow_menu);
		if (overflowMenu.getVisibility() == View.VISIBLE) {
			overflowMenu.setVisibility(View.GONE);
		} else {
			// The menu is rebuilt from scratch on each opening, so earlier rows do not pile up.
			overflowMenu.removeAllViews();
			Typeface regularTypeface = Typeface.createFromAsset(
				activity.getAssets(),
				"Roboto-Regular.ttf");
			LinearLayout.LayoutParams dividerParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 1);
			LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
			int textMargin = 
				activity.getResources().getDimensionPixelSize(R.dimen.overflow_text_margin);
			textParams.setMargins(textMargin, textMargin, textMargin, textMargin);
			// the first four types are already shown as bottom icons
			for (int i = 4; i < types.length; i++) {
				final ElementType elementType = types[i];
				LinearLayout menuItem = new LinearLayout(activity);
				menuItem.setOrientation(LinearLayout.HORIZONTAL);
				ImageView image = new ImageView(activity);
				image.setImageResource(elementType.getIconRes());
				menuItem.addView(image);
				TextView text = new TextView(activity);
				text.setTextColor(
					activity.getResources().getColor(R.color.overflow_text_light));
				text.setTypeface(regularTypeface);
				// Rows show the type's string resource directly, not the ElementNames override
				// that the new element's label will use.
				text.setText(activity.getString(elementType.getTextRes()));
				text.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					activity.getResources().getDimensionPixelSize(R.dimen.textSizeOverflow));
				text.setGravity(Gravity.CENTER_VERTICAL);
				menuItem.addView(text, textParams);
				menuItem.setBackgroundResource(R.drawable.holo_button_back);
				menuItem.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Adding a child reloads the fragment; the menu is then hidden so it does
						// not stay over the new list.
						addChildElement(activity, fragment, element, elementType);
						activity.findViewById(R.id.bottom_overflow_menu).setVisibility(View.GONE);
					}
				});
				overflowMenu.addView(menuItem);
				LinearLayout divider = new LinearLayout(activity);
				divider.setBackgroundColor(
					activity.getResources().getColor(R.color.overflow_separator_light));
				overflowMenu.addView(divider, dividerParams);
			}
			overflowMenu.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Hides the add-type overflow menu before showing selection actions, so menus from the two bar
	 * layouts do not appear together.
	 */
	private static void refreshBottomBar(final FragmentActivity activity,
		final DisplayCallbacks callbacks, final ElementsDisplayFragment fragment,
		final Item element, final ArrayList<Item> selection,
		final List<Attachment> attachments) {
		activity.findViewById(R.id.bottom_overflow_menu).setVisibility(View.GONE);
		ImageView icon1 = (ImageView) activity.findViewById(R.id.eltBottomIcon1);
		ImageView icon2 = (ImageView) activity.findViewById(R.id.eltBottomIcon2);
		ImageView icon3 = (ImageView) activity.findViewById(R.id.eltBottomIcon3);
		ImageView icon4 = (ImageView) activity.findViewById(R.id.eltBottomIcon4);
		ImageView icon5 = (ImageView) activity.findViewById(R.id.eltBottomIcon5);
		bindSelectionIcons(activity, callbacks, fragment, element, selection, attachments,
			icon1, icon2, icon3, icon4, icon5);
	}

	/**
	 * Works on the top-level list when element is null, otherwise on element's children. The
	 * caller's selection and attachments lists are sorted in place.
	 */
	private static void moveElementsUp(FragmentActivity activity, final DisplayCallbacks callbacks, ElementsDisplayFragment fragment, Item element, ArrayList<Item> selection, List<Attachment> attachments) {
		// The list chosen here is changed in place, so the move shows up in Session or in the
		// parent's children.
		ArrayList<Item> elements;
		if (element == null) {
			elements = Session.getItems();
		} else {
			elements = element.children;
		}
		final ArrayList<Item> containerRef = elements;
		// Selected items are sorted by current position, top first, so moving them one step at a
		// time keeps neighbours together. Example: in [A,B,C] with B and C selected, B moves to
		// give [B,A,C], then C gives [B,C,A]. In reverse order the result would be [A,B,C].
		Collections.sort(selection, new Comparator<Item>() {
			@Override
			public int compare(Item a, Item b) {
				return containerRef.indexOf(a) - containerRef.indexOf(b);
			}

		});
		for (Item elt : selection) {
			int pos = elements.indexOf(elt);
			// An item already at index 0 stays where it is.
			if (pos > 0) {
				elements.remove(pos);
				elements.add(pos - 1, elt);
			}
		}
		// Attachments are reordered the same way inside element's attachment list.
		Collections.sort(attachments, new Comparator<Attachment>() {
			@Override
			public int compare(Attachment a, Attachment b) {
				return element.attachments.indexOf(a) - element.attachments.indexOf(b);
			}
		});
		for (Attachment elt : attachments) {
			int pos = element.attachments.indexOf(elt);
			if (pos > 0) {
				element.attachments.remove(pos);
				element.attachments.add(pos - 1, elt);
			}
		}
		// After attachments move, EulFileStore.renameAttachments runs against the opened file. If
		// it fails, the error is shown but the in-memory order stays changed.
		if (attachments.size() > 0) {
			try {
				EulFileStore.renameAttachments(fragment.getOpenedFilePath(), element);
			} catch (Exception ex) {
				Log.d("Eurolink", "error", ex);
				UiUtils.showError(activity,
					String.format(activity.getString(R.string.error_format),
						ex.getMessage()));
			}
		}
		// By default the scroll state from before the move is kept. After sorting,
		// selection.get(0) is the topmost moved item.
		ListScrollPosition position = callbacks.getScrollState(element);
		if (selection.size() > 0) {
			Item scrollTo = selection.get(0);
			int elementHeight = activity.getResources().getDimensionPixelSize(R.dimen.structure_element_height);
			// Pixel top of that item, assuming every row has the same height.
			int pos = elements.indexOf(scrollTo) * elementHeight;
			int scrollPos = 0;
			try {
				// Pixel position of the viewport top, taken from the saved offset and the top of
				// the list child at the saved index. If that child is missing the exception is
				// caught and scrollPos stays 0. Example: with row height 100 and the item now at
				// index 2, pos is 200. A scrollPos of 350 is greater, so the list restarts at
				// index 2.
				scrollPos = 
					-position.getOffset() + callbacks.getListView(element).getChildAt(position.getPosition()).getTop();
			} catch (Exception ex) {
				Log.i("Eurolink", "getChildAt() in UP null for " + position.getPosition());
			}
			// scroll so that the first moved element stays visible
			if (pos < scrollPos) {
				position = new ListScrollPosition(elements.indexOf(scrollTo), 0);
			}
		}
		callbacks.showElements(element, position, ProgressMode.No);
	}

	/**
	 * Mirrors moveElementsUp. Selection and attachments are sorted bottom first, so in [A,B,C]
	 * with A and B selected, B moves to give [A,C,B] and then A gives [C,A,B]. An item already
	 * last stays where it is.
	 */
	private static void moveElementsDown(FragmentActivity activity, final DisplayCallbacks callbacks, ElementsDisplayFragment fragment, Item element, ArrayList<Item> selection, List<Attachment> attachments) {
		ArrayList<Item> elements;
		if (element == null) {
			elements = Session.getItems();
		} else {
			elements = element.children;
		}
		final ArrayList<Item> containerRef = elements;
		Collections.sort(selection, new Comparator<Item>() {
			@Override
			public int compare(Item a, Item b) {
				return containerRef.indexOf(b) - containerRef.indexOf(a);
			}
		});
		for (Item elt : selection) {
			int pos = elements.indexOf(elt);
			if (pos < elements.size() - 1) {
				elements.remove(pos);
				elements.add(pos + 1, elt);
			}
		}
		Collections.sort(attachments, new Comparator<Attachment>() {
			@Override
			public int compare(Attachment a, Attachment b) {
				return element.attachments.indexOf(b) - element.attachments.indexOf(a);
			}
		});
		for (Attachment elt : attachments) {
			int pos = element.attachments.indexOf(elt);
			if (pos < element.attachments.size() - 1) {
				element.attachments.remove(pos);
				element.attachments.add(pos + 1, elt);
			}
		}
		if (attachments.size() > 0) {
			try {
				EulFileStore.renameAttachments(fragment.getOpenedFilePath(), element);
			} catch (Exception ex) {
				Log.d("Eurolink", "error", ex);
				UiUtils.showError(activity,
					String.format(activity.getString(R.string.error_format),
						ex.getMessage()));
			}
		}
		// After the descending sort, selection.get(0) is the lowest moved item. bottomPos is its
		// pixel bottom, assuming equal row heights.
		ListScrollPosition position = callbacks.getScrollState(element);
		if (selection.size() > 0) {
			int offset = 0;
			Item scrollTo = selection.get(0);
			int elementHeight = activity.getResources().getDimensionPixelSize(R.dimen.structure_element_height);
			int bottomPos = (elements.indexOf(scrollTo) + 1) * elementHeight;
			int scrollPos = 0;
			try {
				offset = -position.getOffset();
				// Pixel position of the viewport bottom: the saved offset, plus the top of the
				// list child at the saved index, plus the list height.
				scrollPos = 
					offset 
						+ callbacks.getListView(element).getChildAt(position.getPosition()).getTop()
						+ callbacks.getListView(element).getHeight();
			} catch (Exception ex) {
				Log.i("Eurolink", "getChildAt() in DOWN null for " + position.getPosition());
				// In the fallback, bottomPos is included in scrollPos, so a rescroll happens only
				// when offset plus list height is negative.
				scrollPos =
					offset + callbacks.getListView(element).getHeight() + bottomPos;
			}
			// scroll so that the first moved element stays visible at the bottom
			if (bottomPos > scrollPos) {
				// visibleCount is how many whole rows fit in the list. The new first row places
				// the moved item on the last fully visible row. Example: height 550 and rows of
				// 100 give 5, so an item at index 9 starts the list at row 5 and rows 5 to 9 are
				// shown. Math.max keeps the first row at 0 or above.
				int visibleCount = (int) Math.floor(
					(float) callbacks.getListView(element).getHeight()
							/ activity.getResources().getDimensionPixelSize(
									R.dimen.structure_element_height));
				position =
					new ListScrollPosition(
						Math.max(0, elements.indexOf(scrollTo) - visibleCount + 1), 0);
			}
		}
		callbacks.showElements(element, position, ProgressMode.No);
	}
}
