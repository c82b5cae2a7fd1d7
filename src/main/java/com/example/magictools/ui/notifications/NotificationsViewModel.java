/*
 * An empty ViewModel with no state or behaviour of its own.
 */
package com.example.magictools.ui.notifications;

import androidx.lifecycle.ViewModel;

public class NotificationsViewModel extends ViewModel {
}
