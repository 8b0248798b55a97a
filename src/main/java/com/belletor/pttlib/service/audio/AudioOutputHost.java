/*
 * Callbacks through which audio output reports local talking changes and volume levels.
 */
package com.belletor.pttlib.service.audio;

import com.belletor.pttlib.service.model.User;

public interface AudioOutputHost {

    void localUserTalkingChanged(User user, boolean talking);

    void newVolumeData(final short volume);



}
