package raldelor;
import com.google.protobuf.GeneratedMessageLite;

public final class Messages {

  /**
   * Holds exactly one payload at a time. `payload_` stores the value and `payloadCase_` records
   * which member it is, with 0 meaning none is set. Every accessor below keys off `payloadCase_`,
   * so the two fields must always change together.
   */
  public static final class KaspadResponse extends GeneratedMessageLite<Messages.KaspadResponse, Messages.KaspadResponse.Builder> implements Messages.KaspadResponseOrBuilder {
    /**
     * Non-null only while `payloadCase_` is non-zero, and then always of the message type matching
     * that case. The unchecked casts in the getters depend on this.
     */
    private Object payload_;
    /**
     * Starts at 0 so a fresh message reports no payload: every has method returns false and every
     * getter returns its default instance.
     */
    private int payloadCase_ = 0;

    /**
     * Does nothing unless this member is the one currently set, so clearing one member never wipes
     * out a different member that is set.
     */
    private void clearNotifyFinalityConflictResponse() {
      if (this.payloadCase_ == 1040) {
        this.payloadCase_ = 0;
        this.payload_ = null;
      }
    }

    @Override
    public boolean hasFinalityConflictNotification() {
      return this.payloadCase_ == 1041;
    }

    @Override
    public Rpc.FinalityConflictNotificationMessage getFinalityConflictNotification() {
      // Never returns null. If no member or a different member is set, callers get the shared
      // default instance rather than the stored payload. Without this check the cast would fail on
      // another member's type.
      if (this.payloadCase_ == 1041) {
        return (Rpc.FinalityConflictNotificationMessage) this.payload_;
      } else {
        return Rpc.FinalityConflictNotificationMessage.getDefaultInstance();
      }
    }

    private void setFinalityConflictNotification(Rpc.FinalityConflictNotificationMessage value) {
      // Rejects null up front with a NullPointerException, before any field is touched. A null
      // argument therefore leaves the current payload and case unchanged.
      value.getClass();
      // Setting any member replaces whatever member was held before. The previous payload is
      // dropped, not merged.
      this.payload_ = value;
      // Written together with `payload_`. Leaving the old case in place would make the getters
      // cast the new value to the wrong type.
      this.payloadCase_ = 1041;
    }

    /**
     * Field-wise merge into this member. If a different member or nothing is set, `value` simply
     * becomes the payload, just as with set.
     */
    private void mergeFinalityConflictNotification(Rpc.FinalityConflictNotificationMessage value) {
      value.getClass();
      // Merges only when this member is already set with something other than the shared default
      // instance. Merging into the default instance would gain nothing over taking `value` as is,
      // so that case falls to the plain assignment below.
      if (this.payloadCase_ == 1041 && this.payload_ != Rpc.FinalityConflictNotificationMessage.getDefaultInstance()) {
        // Builds a new message from a copy of the current payload with `value`'s set fields merged
        // over it. The previously stored instance is not modified. `buildPartial` is used, so no
        // required-field check runs here.
        this.payload_ = Rpc.FinalityConflictNotificationMessage.newBuilder((Rpc.FinalityConflictNotificationMessage) this.payload_).mergeFrom(value).buildPartial();
      } else {
        // Also covers the case where another member was set: that payload is discarded, not
        // combined.
        this.payload_ = value;
      }

      // Set after the branch so both paths leave the case pointing at this member. This matters
      // when the assignment above replaced another member's payload.
      this.payloadCase_ = 1041;
    }

    private void clearFinalityConflictNotification() {
      // Same guard as the other clear methods. After a clear, `payload_` is null and the case is
      // 0, which restores the "none set" state that the getters handle.
      if (this.payloadCase_ == 1041) {
        this.payloadCase_ = 0;
        this.payload_ = null;
      }
    }

    @Override
    public boolean hasFinalityConflictResolvedNotification() {
      return this.payloadCase_ == 1042;
    }

    @Override
    public Rpc.FinalityConflictResolvedNotificationMessage getFinalityConflictResolvedNotification() {
      if (this.payloadCase_ == 1042) {
        // Only reached when the case matches, so the stored object is known to be this type.
        return (Rpc.FinalityConflictResolvedNotificationMessage) this.payload_;
      } else {
        return Rpc.FinalityConflictResolvedNotificationMessage.getDefaultInstance();
      }
    }

    private void setFinalityConflictResolvedNotification(Rpc.FinalityConflictResolvedNotificationMessage value) {
      value.getClass();
      this.payload_ = value;
      this.payloadCase_ = 1042;
    }

    private void mergeFinalityConflictResolvedNotification(Rpc.FinalityConflictResolvedNotificationMessage value) {
      value.getClass();
      // Same rule as every merge here: an existing non-default payload of this member is merged
      // field by field, and anything else is replaced outright.
      if (this.payloadCase_ == 1042 && this.payload_ != Rpc.FinalityConflictResolvedNotificationMessage.getDefaultInstance()) {
        this.payload_ = Rpc.FinalityConflictResolvedNotificationMessage.newBuilder((Rpc.FinalityConflictResolvedNotificationMessage) this.payload_).mergeFrom(value).buildPartial();
      } else {
        this.payload_ = value;
      }

      this.payloadCase_ = 1042;
    }

    private void clearFinalityConflictResolvedNotification() {
      if (this.payloadCase_ == 1042) {
        this.payloadCase_ = 0;
        this.payload_ = null;
      }
    }

    @Override
    public boolean hasGetMempoolEntriesResponse() {
      return this.payloadCase_ == 1044;
    }

    @Override
    public Rpc.GetMempoolEntriesResponseMessage getGetMempoolEntriesResponse() {
      if (this.payloadCase_ == 1044) {
        return (Rpc.GetMempoolEntriesResponseMessage) this.payload_;
      } else {
        return Rpc.GetMempoolEntriesResponseMessage.getDefaultInstance();
      }
    }

    private void setGetMempoolEntriesResponse(Rpc.GetMempoolEntriesResponseMessage value) {
      value.getClass();
      this.payload_ = value;
      this.payloadCase_ = 1044;
    }

    private void mergeGetMempoolEntriesResponse(Rpc.GetMempoolEntriesResponseMessage value) {
      value.getClass();
      if (this.payloadCase_ == 1044 && this.payload_ != Rpc.GetMempoolEntriesResponseMessage.getDefaultInstance()) {
        // The builder starts from the current payload, and fields set in `value` take precedence
        // over it. The result is a new instance, which is stored in `payload_`.
        this.payload_ = Rpc.GetMempoolEntriesResponseMessage.newBuilder((Rpc.GetMempoolEntriesResponseMessage) this.payload_).mergeFrom(value).buildPartial();
      } else {
        this.payload_ = value;
      }

      this.payloadCase_ = 1044;
    }

    private void clearGetMempoolEntriesResponse() {
      // A call made while another member is set leaves that member in place. This makes it
      // harmless to call every clear method in turn.
      if (this.payloadCase_ == 1044) {
        this.payloadCase_ = 0;
        this.payload_ = null;
      }
    }

    @Override
    public boolean hasShutdownResponse() {
      return this.payloadCase_ == 1046;
    }

    @Override
    public Rpc.ShutdownResponseMessage getShutdownResponse() {
      if (this.payloadCase_ == 1046) {
        return (Rpc.ShutdownResponseMessage) this.payload_;
      } else {
        return Rpc.ShutdownResponseMessage.getDefaultInstance();
      }
    }

    private void setShutdownResponse(Rpc.ShutdownResponseMessage value) {
      // Null-checked before assignment, as in every setter, so a failed call never leaves
      // `payload_` null with a non-zero case.
      value.getClass();
      this.payload_ = value;
      this.payloadCase_ = 1046;
    }

    private void mergeShutdownResponse(Rpc.ShutdownResponseMessage value) {
      value.getClass();
      // The comparison is by reference, not equality. An equal but distinct empty instance still
      // goes through the builder merge, with the same resulting fields.
      if (this.payloadCase_ == 1046 && this.payload_ != Rpc.ShutdownResponseMessage.getDefaultInstance()) {
        this.payload_ = Rpc.ShutdownResponseMessage.newBuilder((Rpc.ShutdownResponseMessage) this.payload_).mergeFrom(value).buildPartial();
      } else {
        this.payload_ = value;
      }

      this.payloadCase_ = 1046;
    }

    private void clearShutdownResponse() {
      if (this.payloadCase_ == 1046) {
        this.payloadCase_ = 0;
        this.payload_ = null;
      }
    }

    @Override
    public boolean hasGetHeadersResponse() {
      return this.payloadCase_ == 1048;
    }

    @Override
    public Rpc.GetHeadersResponseMessage getGetHeadersResponse() {
      if (this.payloadCase_ == 1048) {
        return (Rpc.GetHeadersResponseMessage) this.payload_;
      } else {
        return Rpc.GetHeadersResponseMessage.getDefaultInstance();
      }
    }

    private void setGetHeadersResponse(Rpc.GetHeadersResponseMessage value) {
      value.getClass();
      this.payload_ = value;
      this.payloadCase_ = 1048;
    }

    private void mergeGetHeadersResponse(Rpc.GetHeadersResponseMessage value) {
      value.getClass();
      if (this.payloadCase_ == 1048 && this.payload_ != Rpc.GetHeadersResponseMessage.getDefaultInstance()) {
        this.payload_ = Rpc.GetHeadersResponseMessage.newBuilder((Rpc.GetHeadersResponseMessage) this.payload_).mergeFrom(value).buildPartial();
      } else {
        this.payload_ = value;
      }

      this.payloadCase_ = 1048;
    }

    private void clearGetHeadersResponse() {
      if (this.payloadCase_ == 1048) {
        this.payloadCase_ = 0;
        this.payload_ = null;
      }
    }

    @Override
    public boolean hasNotifyUtxosChangedResponse() {
      return this.payloadCase_ == 1050;
    }

    @Override
    public Rpc.NotifyUtxosChangedResponseMessage getNotifyUtxosChangedResponse() {
      if (this.payloadCase_ == 1050) {
        return (Rpc.NotifyUtxosChangedResponseMessage) this.payload_;
      } else {
        return Rpc.NotifyUtxosChangedResponseMessage.getDefaultInstance();
      }
    }

    private void setNotifyUtxosChangedResponse(Rpc.NotifyUtxosChangedResponseMessage value) {
      value.getClass();
      this.payload_ = value;
      this.payloadCase_ = 1050;
    }

    private void mergeNotifyUtxosChangedResponse(Rpc.NotifyUtxosChangedResponseMessage value) {
      value.getClass();
      if (this.payloadCase_ == 1050 && this.payload_ != Rpc.NotifyUtxosChangedResponseMessage.getDefaultInstance()) {
        this.payload_ = Rpc.NotifyUtxosChangedResponseMessage.newBuilder((Rpc.NotifyUtxosChangedResponseMessage) this.payload_).mergeFrom(value).buildPartial();
      } else {
        this.payload_ = value;
      }

      this.payloadCase_ = 1050;
    }

    private void clearNotifyUtxosChangedResponse() {
      if (this.payloadCase_ == 1050) {
        this.payloadCase_ = 0;
        this.payload_ = null;
      }
    }

    @Override
    public boolean hasUtxosChangedNotification() {
      return this.payloadCase_ == 1051;
    }

    @Override
    public Rpc.UtxosChangedNotificationMessage getUtxosChangedNotification() {
      if (this.payloadCase_ == 1051) {
        return (Rpc.UtxosChangedNotificationMessage) this.payload_;
      } else {
        return Rpc.UtxosChangedNotificationMessage.getDefaultInstance();
      }
    }

    private void setUtxosChangedNotification(Rpc.UtxosChangedNotificationMessage value) {
      value.getClass();
      this.payload_ = value;
      this.payloadCase_ = 1051;
    }

    private void mergeUtxosChangedNotification(Rpc.UtxosChangedNotificationMessage value) {
      value.getClass();
      if (this.payloadCase_ == 1051 && this.payload_ != Rpc.UtxosChangedNotificationMessage.getDefaultInstance()) {
        this.payload_ = Rpc.UtxosChangedNotificationMessage.newBuilder((Rpc.UtxosChangedNotificationMessage) this.payload_).mergeFrom(value).buildPartial();
      } else {
        this.payload_ = value;
      }

      this.payloadCase_ = 1051;
    }

    private void clearUtxosChangedNotification() {
      if (this.payloadCase_ == 1051) {
        this.payloadCase_ = 0;
        this.payload_ = null;
      }
    }

    @Override
    public boolean hasGetUtxosByAddressesResponse() {
      return this.payloadCase_ == 1053;
    }

    @Override
    public Rpc.GetUtxosByAddressesResponseMessage getGetUtxosByAddressesResponse() {
      if (this.payloadCase_ == 1053) {
        return (Rpc.GetUtxosByAddressesResponseMessage) this.payload_;
      } else {
        return Rpc.GetUtxosByAddressesResponseMessage.getDefaultInstance();
      }
    }

    private void setGetUtxosByAddressesResponse(Rpc.GetUtxosByAddressesResponseMessage value) {
      value.getClass();
      this.payload_ = value;
      this.payloadCase_ = 1053;
    }

    private void mergeGetUtxosByAddressesResponse(Rpc.GetUtxosByAddressesResponseMessage value) {
      value.getClass();
      if (this.payloadCase_ == 1053 && this.payload_ != Rpc.GetUtxosByAddressesResponseMessage.getDefaultInstance()) {
        this.payload_ = Rpc.GetUtxosByAddressesResponseMessage.newBuilder((Rpc.GetUtxosByAddressesResponseMessage) this.payload_).mergeFrom(value).buildPartial();
      } else {
        this.payload_ = value;
      }

      this.payloadCase_ = 1053;
    }

    private void clearGetUtxosByAddressesResponse() {
      if (this.payloadCase_ == 1053) {
        this.payloadCase_ = 0;
        this.payload_ = null;
      }
    }

    @Override
    public boolean hasGetSinkBlueScoreResponse() {
      return this.payloadCase_ == 1055;
    }

    @Override
    public Rpc.GetSinkBlueScoreResponseMessage getGetSinkBlueScoreResponse() {
      if (this.payloadCase_ == 1055) {
        return (Rpc.GetSinkBlueScoreResponseMessage) this.payload_;
      } else {
        return Rpc.GetSinkBlueScoreResponseMessage.getDefaultInstance();
      }
    }

    private void setGetSinkBlueScoreResponse(Rpc.GetSinkBlueScoreResponseMessage value) {
      value.getClass();
      this.payload_ = value;
      this.payloadCase_ = 1055;
    }

    private void mergeGetSinkBlueScoreResponse(Rpc.GetSinkBlueScoreResponseMessage value) {
      value.getClass();
      if (this.payloadCase_ == 1055 && this.payload_ != Rpc.GetSinkBlueScoreResponseMessage.getDefaultInstance()) {
        this.payload_ = Rpc.GetSinkBlueScoreResponseMessage.newBuilder((Rpc.GetSinkBlueScoreResponseMessage) this.payload_).mergeFrom(value).buildPartial();
      } else {
        this.payload_ = value;
      }

      this.payloadCase_ = 1055;
    }

    private void clearGetSinkBlueScoreResponse() {
      if (this.payloadCase_ == 1055) {
        this.payloadCase_ = 0;
        this.payload_ = null;
      }
    }

    @Override
    public boolean hasNotifySinkBlueScoreChangedResponse() {
      return this.payloadCase_ == 1057;
    }

    @Override
    public Rpc.NotifySinkBlueScoreChangedResponseMessage getNotifySinkBlueScoreChangedResponse() {
      if (this.payloadCase_ == 1057) {
        return (Rpc.NotifySinkBlueScoreChangedResponseMessage) this.payload_;
      } else {
        return Rpc.NotifySinkBlueScoreChangedResponseMessage.getDefaultInstance();
      }
    }

    private void setNotifySinkBlueScoreChangedResponse(Rpc.NotifySinkBlueScoreChangedResponseMessage value) {
      value.getClass();
      this.payload_ = value;
      this.payloadCase_ = 1057;
    }

    private void mergeNotifySinkBlueScoreChangedResponse(Rpc.NotifySinkBlueScoreChangedResponseMessage value) {
      value.getClass();
      if (this.payloadCase_ == 1057 && this.payload_ != Rpc.NotifySinkBlueScoreChangedResponseMessage.getDefaultInstance()) {
        this.payload_ = Rpc.NotifySinkBlueScoreChangedResponseMessage.newBuilder((Rpc.NotifySinkBlueScoreChangedResponseMessage) this.payload_).mergeFrom(value).buildPartial();
      } else {
        this.payload_ = value;
      }

      this.payloadCase_ = 1057;
    }

    private void clearNotifySinkBlueScoreChangedResponse() {
      if (this.payloadCase_ == 1057) {
        this.payloadCase_ = 0;
        this.payload_ = null;
      }
    }

    @Override
    public boolean hasSinkBlueScoreChangedNotification() {
      return this.payloadCase_ == 1058;
    }

    @Override
    public Rpc.SinkBlueScoreChangedNotificationMessage getSinkBlueScoreChangedNotification() {
      if (this.payloadCase_ == 1058) {
        return (Rpc.SinkBlueScoreChangedNotificationMessage) this.payload_;
      } else {
        return Rpc.SinkBlueScoreChangedNotificationMessage.getDefaultInstance();
      }
    }

    private void setSinkBlueScoreChangedNotification(Rpc.SinkBlueScoreChangedNotificationMessage value) {
      value.getClass();
      this.payload_ = value;
      this.payloadCase_ = 1058;
    }

    private void mergeSinkBlueScoreChangedNotification(Rpc.SinkBlueScoreChangedNotificationMessage value) {
      value.getClass();
      if (this.payloadCase_ == 1058 && this.payload_ != Rpc.SinkBlueScoreChangedNotificationMessage.getDefaultInstance()) {
        this.payload_ = Rpc.SinkBlueScoreChangedNotificationMessage.newBuilder((Rpc.SinkBlueScoreChangedNotificationMessage) this.payload_).mergeFrom(value).buildPartial();
      } else {
        this.payload_ = value;
      }

      this.payloadCase_ = 1058;
    }

    private void clearSinkBlueScoreChangedNotification() {
      if (this.payloadCase_ == 1058) {
        this.payloadCase_ = 0;
        this.payload_ = null;
      }
    }

    @Override
    public boolean hasBanResponse() {
      return this.payloadCase_ == 1060;
    }

    @Override
    public Rpc.BanResponseMessage getBanResponse() {
      if (this.payloadCase_ == 1060) {
        return (Rpc.BanResponseMessage) this.payload_;
      } else {
        return Rpc.BanResponseMessage.getDefaultInstance();
      }
    }

    private void setBanResponse(Rpc.BanResponseMessage value) {
      value.getClass();
      this.payload_ = value;
      this.payloadCase_ = 1060;
    }

    private void mergeBanResponse(Rpc.BanResponseMessage value) {
      value.getClass();
      if (this.payloadCase_ == 1060 && this.payload_ != Rpc.BanResponseMessage.getDefaultInstance()) {
        this.payload_ = Rpc.BanResponseMessage.newBuilder((Rpc.BanResponseMessage) this.payload_).mergeFrom(value).buildPartial();
      } else {
        this.payload_ = value;
      }

      this.payloadCase_ = 1060;
    }

    private void clearBanResponse() {
      if (this.payloadCase_ == 1060) {
        this.payloadCase_ = 0;
        this.payload_ = null;
      }
    }

    @Override
    public boolean hasUnbanResponse() {
      return this.payloadCase_ == 1062;
    }

    @Override
    public Rpc.UnbanResponseMessage getUnbanResponse() {
      if (this.payloadCase_ == 1062) {
        return (Rpc.UnbanResponseMessage) this.payload_;
      } else {
        return Rpc.UnbanResponseMessage.getDefaultInstance();
      }
    }

    private void setUnbanResponse(Rpc.UnbanResponseMessage value) {
      value.getClass();
      this.payload_ = value;
      this.payloadCase_ = 1062;
    }

    private void mergeUnbanResponse(Rpc.UnbanResponseMessage value) {
      value.getClass();
      if (this.payloadCase_ == 1062 && this.payload_ != Rpc.UnbanResponseMessage.getDefaultInstance()) {
        this.payload_ = Rpc.UnbanResponseMessage.newBuilder((Rpc.UnbanResponseMessage) this.payload_).mergeFrom(value).buildPartial();
      } else {
        this.payload_ = value;
      }

      this.payloadCase_ = 1062;
    }

    private void clearUnbanResponse() {
      if (this.payloadCase_ == 1062) {
        this.payloadCase_ = 0;
        this.payload_ = null;
      }
    }

    @Override
    public boolean hasGetInfoResponse() {
      return this.payloadCase_ == 1064;
    }

    @Override
    public Rpc.GetInfoResponseMessage getGetInfoResponse() {
      if (this.payloadCase_ == 1064) {
        return (Rpc.GetInfoResponseMessage) this.payload_;
      } else {
        return Rpc.GetInfoResponseMessage.getDefaultInstance();
      }
    }

    private void setGetInfoResponse(Rpc.GetInfoResponseMessage value) {
      value.getClass();
      this.payload_ = value;
      this.payloadCase_ = 1064;
    }

    private void mergeGetInfoResponse(Rpc.GetInfoResponseMessage value) {
      value.getClass();
      if (this.payloadCase_ == 1064 && this.payload_ != Rpc.GetInfoResponseMessage.getDefaultInstance()) {
        this.payload_ = Rpc.GetInfoResponseMessage.newBuilder((Rpc.GetInfoResponseMessage) this.payload_).mergeFrom(value).buildPartial();
      } else {
        this.payload_ = value;
      }

      this.payloadCase_ = 1064;
    }

    private void clearGetInfoResponse() {
      if (this.payloadCase_ == 1064) {
        this.payloadCase_ = 0;
        this.payload_ = null;
      }
    }

    @Override
    public boolean hasStopNotifyingUtxosChangedResponse() {
      return this.payloadCase_ == 1066;
    }

    @Override
    public Rpc.StopNotifyingUtxosChangedResponseMessage getStopNotifyingUtxosChangedResponse() {
      if (this.payloadCase_ == 1066) {
        return (Rpc.StopNotifyingUtxosChangedResponseMessage) this.payload_;
      } else {
        return Rpc.StopNotifyingUtxosChangedResponseMessage.getDefaultInstance();
      }
    }

    private void setStopNotifyingUtxosChangedResponse(Rpc.StopNotifyingUtxosChangedResponseMessage value) {
      value.getClass();
      this.payload_ = value;
      this.payloadCase_ = 1066;
    }

    private void mergeStopNotifyingUtxosChangedResponse(Rpc.StopNotifyingUtxosChangedResponseMessage value) {
      value.getClass();
      if (this.payloadCase_ == 1066 && this.payload_ != Rpc.StopNotifyingUtxosChangedResponseMessage.getDefaultInstance()) {
        this.payload_ = Rpc.StopNotifyingUtxosChangedResponseMessage.newBuilder((Rpc.StopNotifyingUtxosChangedResponseMessage) this.payload_).mergeFrom(value).buildPartial();
      } else {
        this.payload_ = value;
      }

      this.payloadCase_ = 1066;
    }

    private void clearStopNotifyingUtxosChangedResponse() {
      if (this.payloadCase_ == 1066) {
        this.payloadCase_ = 0;
        this.payload_ = null;
      }
    }

    @Override
    public boolean hasNotifyPruningPointUtxoSetOverrideResponse() {
      return this.payloadCase_ == 1068;
    }

    /**
     * Like every getter here, this returns the stored instance itself when the case matches. Any
     * change to that object would be visible through this message.
     */
    @Override
    public Rpc.NotifyPruningPointUtxoSetOverrideResponseMessage getNotifyPruningPointUtxoSetOverrideResponse() {
      if (this.payloadCase_ == 1068) {
        return (Rpc.NotifyPruningPointUtxoSetOverrideResponseMessage) this.payload_;
      } else {
        return Rpc.NotifyPruningPointUtxoSetOverrideResponseMessage.getDefaultInstance();
      }
    }

    private void setNotifyPruningPointUtxoSetOverrideResponse(Rpc.NotifyPruningPointUtxoSetOverrideResponseMessage value) {
      value.getClass();
      this.payload_ = value;
      this.payloadCase_ = 1068;
    }

    private void mergeNotifyPruningPointUtxoSetOverrideResponse(Rpc.NotifyPruningPointUtxoSetOverrideResponseMessage value) {
      value.getClass();
      if (this.payloadCase_ == 1068 && this.payload_ != Rpc.NotifyPruningPointUtxoSetOverrideResponseMessage.getDefaultInstance()) {
        this.payload_ = Rpc.NotifyPruningPointUtxoSetOverrideResponseMessage.newBuilder((Rpc.NotifyPruningPointUtxoSetOverrideResponseMessage) this.payload_).mergeFrom(value).buildPartial();
      } else {
        this.payload_ = value;
      }

      this.payloadCase_ = 1068;
    }

    private void clearNotifyPruningPointUtxoSetOverrideResponse() {
      // Resetting the case to 0 before nulling `payload_` keeps the "0 means no payload" rule that
      // the getters check first.
      if (this.payloadCase_ == 1068) {
        this.payloadCase_ = 0;
        this.payload_ = null;
      }
    }
  }
}
