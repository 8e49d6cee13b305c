package raldelor;
import com.google.protobuf.GeneratedMessageLite;

public final class Messages {
  /**
   * Protobuf type {@code raldelor.KaspadResponse}
   */
  public  static final class KaspadResponse extends
      GeneratedMessageLite<
          KaspadResponse, KaspadResponse.Builder> implements
      // @@protoc_insertion_point(message_implements:raldelor.KaspadResponse)
      KaspadResponseOrBuilder {
    // Value of the payload oneof; payloadCase_ holds its field number, 0 when unset.
    private Object payload_;
    /**
     * Invariant: payloadCase_ is 0 exactly when payload_ is null, and otherwise names the one
     * field whose message payload_ holds. Every setter, merge and clear changes both fields
     * together.
     */
    private int payloadCase_ = 0;

    /**
     * Merges value into the payload. If this field is already the active case, the two messages
     * are combined; otherwise value replaces whatever field was set before.
     */
    private void mergeBlockAddedNotification(Rpc.BlockAddedNotificationMessage value) {
      // This is a null check. It throws NullPointerException before either field is touched, so a
      // null argument leaves the previous payload intact.
      value.getClass();
    // The case test comes first. That guarantees the cast below only runs when payload_ really
    // holds this message type. The default-instance test is by reference, so an equal but
    // separately built empty message still takes the merge path.
    if (payloadCase_ == 1009
        && payload_ != Rpc.BlockAddedNotificationMessage.getDefaultInstance()) {
      // Standard protobuf merge: scalar fields set in value overwrite, repeated fields are
      // appended, and sub-messages merge recursively. buildPartial skips the required-field check,
      // so a partially filled result is kept rather than rejected.
      payload_ = Rpc.BlockAddedNotificationMessage.newBuilder((Rpc.BlockAddedNotificationMessage) payload_)
          .mergeFrom(value).buildPartial();
    } else {
      // Covers three cases: no case set, a different field active, or the shared default instance
      // held. value is stored as is, and any previously active field is dropped.
      payload_ = value;
    }
    // Set only after payload_ is in place. Any exception from the merge leaves the old case and
    // payload unchanged.
    payloadCase_ = 1009;
  }
    /**
     * Clears only when this field is the active one. Calling it while another field is set is a
     * no-op, so it never discards a different payload.
     */
    private void clearBlockAddedNotification() {
      if (payloadCase_ == 1009) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    /**
     * True only while this field is the active case. A field that was set and then displaced by
     * another field's setter reports false.
     */
    @Override
    public boolean hasGetPeerAddressesResponse() {
      return payloadCase_ == 1011;
    }
    /**
     * Never returns null. When another field, or none, is active, the shared default instance
     * comes back, so callers must use the has-method to tell "absent" from "empty".
     */
    @Override
    public Rpc.GetPeerAddressesResponseMessage getGetPeerAddressesResponse() {
      if (payloadCase_ == 1011) {
        return (Rpc.GetPeerAddressesResponseMessage) payload_;
      }
      // The caller receives a shared immutable instance, not a fresh message.
      return Rpc.GetPeerAddressesResponseMessage.getDefaultInstance();
    }
    /**
     * Replaces any active field, not only this one. For example, if 1009 was active, afterwards
     * only 1011 is readable and the 1009 message is gone.
     */
    private void setGetPeerAddressesResponse(Rpc.GetPeerAddressesResponseMessage value) {
      // A null value throws here, before payload_ changes.
      value.getClass();
      payload_ = value;
      payloadCase_ = 1011;
    }
    /**
     * Same merge rule as the 1009 field: combine when 1011 is already active and holds more than
     * the default instance, otherwise replace.
     */
    private void mergeGetPeerAddressesResponse(Rpc.GetPeerAddressesResponseMessage value) {
      value.getClass();
      if (payloadCase_ == 1011
          && payload_ != Rpc.GetPeerAddressesResponseMessage.getDefaultInstance()) {
        payload_ = Rpc.GetPeerAddressesResponseMessage.newBuilder((Rpc.GetPeerAddressesResponseMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1011;
    }
    /**
     * No-op unless 1011 is the active case.
     */
    private void clearGetPeerAddressesResponse() {
      if (payloadCase_ == 1011) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    @Override
    public boolean hasGetSinkResponse() {
      return payloadCase_ == 1013;
    }
    /**
     * Returns the default instance, never null, unless 1013 is active.
     */
    @Override
    public Rpc.GetSinkResponseMessage getGetSinkResponse() {
      if (payloadCase_ == 1013) {
        return (Rpc.GetSinkResponseMessage) payload_;
      }
      return Rpc.GetSinkResponseMessage.getDefaultInstance();
    }
    /**
     * Overwrites whichever field was active.
     */
    private void setGetSinkResponse(Rpc.GetSinkResponseMessage value) {
      value.getClass();
      payload_ = value;
      payloadCase_ = 1013;
    }
    /**
     * Combines only with an existing 1013 payload. Any other active field is discarded.
     */
    private void mergeGetSinkResponse(Rpc.GetSinkResponseMessage value) {
      value.getClass();
      if (payloadCase_ == 1013
          && payload_ != Rpc.GetSinkResponseMessage.getDefaultInstance()) {
        payload_ = Rpc.GetSinkResponseMessage.newBuilder((Rpc.GetSinkResponseMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1013;
    }
    private void clearGetSinkResponse() {
      if (payloadCase_ == 1013) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    @Override
    public boolean hasGetMempoolEntryResponse() {
      return payloadCase_ == 1015;
    }
    /**
     * Returns the default instance unless 1015 is active.
     */
    @Override
    public Rpc.GetMempoolEntryResponseMessage getGetMempoolEntryResponse() {
      if (payloadCase_ == 1015) {
        return (Rpc.GetMempoolEntryResponseMessage) payload_;
      }
      return Rpc.GetMempoolEntryResponseMessage.getDefaultInstance();
    }
    private void setGetMempoolEntryResponse(Rpc.GetMempoolEntryResponseMessage value) {
      value.getClass();
      payload_ = value;
      payloadCase_ = 1015;
    }
    /**
     * Combines only with an existing 1015 payload, otherwise replaces.
     */
    private void mergeGetMempoolEntryResponse(Rpc.GetMempoolEntryResponseMessage value) {
      value.getClass();
      if (payloadCase_ == 1015
          && payload_ != Rpc.GetMempoolEntryResponseMessage.getDefaultInstance()) {
        payload_ = Rpc.GetMempoolEntryResponseMessage.newBuilder((Rpc.GetMempoolEntryResponseMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1015;
    }
    private void clearGetMempoolEntryResponse() {
      if (payloadCase_ == 1015) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    @Override
    public boolean hasGetConnectedPeerInfoResponse() {
      return payloadCase_ == 1017;
    }
    /**
     * Returns the default instance unless 1017 is active.
     */
    @Override
    public Rpc.GetConnectedPeerInfoResponseMessage getGetConnectedPeerInfoResponse() {
      if (payloadCase_ == 1017) {
        return (Rpc.GetConnectedPeerInfoResponseMessage) payload_;
      }
      return Rpc.GetConnectedPeerInfoResponseMessage.getDefaultInstance();
    }
    private void setGetConnectedPeerInfoResponse(Rpc.GetConnectedPeerInfoResponseMessage value) {
      value.getClass();
      payload_ = value;
      payloadCase_ = 1017;
    }
    /**
     * Combines only with an existing 1017 payload, otherwise replaces.
     */
    private void mergeGetConnectedPeerInfoResponse(Rpc.GetConnectedPeerInfoResponseMessage value) {
      value.getClass();
      if (payloadCase_ == 1017
          && payload_ != Rpc.GetConnectedPeerInfoResponseMessage.getDefaultInstance()) {
        payload_ = Rpc.GetConnectedPeerInfoResponseMessage.newBuilder((Rpc.GetConnectedPeerInfoResponseMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1017;
    }
    private void clearGetConnectedPeerInfoResponse() {
      if (payloadCase_ == 1017) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    @Override
    public boolean hasAddPeerResponse() {
      return payloadCase_ == 1019;
    }
    /**
     * Returns the default instance unless 1019 is active.
     */
    @Override
    public Rpc.AddPeerResponseMessage getAddPeerResponse() {
      if (payloadCase_ == 1019) {
        return (Rpc.AddPeerResponseMessage) payload_;
      }
      return Rpc.AddPeerResponseMessage.getDefaultInstance();
    }
    private void setAddPeerResponse(Rpc.AddPeerResponseMessage value) {
      value.getClass();
      payload_ = value;
      payloadCase_ = 1019;
    }
    /**
     * Combines only with an existing 1019 payload, otherwise replaces.
     */
    private void mergeAddPeerResponse(Rpc.AddPeerResponseMessage value) {
      value.getClass();
      if (payloadCase_ == 1019
          && payload_ != Rpc.AddPeerResponseMessage.getDefaultInstance()) {
        payload_ = Rpc.AddPeerResponseMessage.newBuilder((Rpc.AddPeerResponseMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1019;
    }
    private void clearAddPeerResponse() {
      if (payloadCase_ == 1019) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    @Override
    public boolean hasSubmitTransactionResponse() {
      return payloadCase_ == 1021;
    }
    /**
     * Returns the default instance unless 1021 is active.
     */
    @Override
    public Rpc.SubmitTransactionResponseMessage getSubmitTransactionResponse() {
      if (payloadCase_ == 1021) {
        return (Rpc.SubmitTransactionResponseMessage) payload_;
      }
      return Rpc.SubmitTransactionResponseMessage.getDefaultInstance();
    }
    private void setSubmitTransactionResponse(Rpc.SubmitTransactionResponseMessage value) {
      value.getClass();
      payload_ = value;
      payloadCase_ = 1021;
    }
    /**
     * Combines only with an existing 1021 payload, otherwise replaces.
     */
    private void mergeSubmitTransactionResponse(Rpc.SubmitTransactionResponseMessage value) {
      value.getClass();
      if (payloadCase_ == 1021
          && payload_ != Rpc.SubmitTransactionResponseMessage.getDefaultInstance()) {
        payload_ = Rpc.SubmitTransactionResponseMessage.newBuilder((Rpc.SubmitTransactionResponseMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1021;
    }
    private void clearSubmitTransactionResponse() {
      if (payloadCase_ == 1021) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    @Override
    public boolean hasNotifyVirtualChainChangedResponse() {
      return payloadCase_ == 1023;
    }
    /**
     * Returns the default instance unless 1023 is active.
     */
    @Override
    public Rpc.NotifyVirtualChainChangedResponseMessage getNotifyVirtualChainChangedResponse() {
      if (payloadCase_ == 1023) {
        return (Rpc.NotifyVirtualChainChangedResponseMessage) payload_;
      }
      return Rpc.NotifyVirtualChainChangedResponseMessage.getDefaultInstance();
    }
    private void setNotifyVirtualChainChangedResponse(Rpc.NotifyVirtualChainChangedResponseMessage value) {
      value.getClass();
      payload_ = value;
      payloadCase_ = 1023;
    }
    /**
     * Combines only with an existing 1023 payload, otherwise replaces.
     */
    private void mergeNotifyVirtualChainChangedResponse(Rpc.NotifyVirtualChainChangedResponseMessage value) {
      value.getClass();
      if (payloadCase_ == 1023
          && payload_ != Rpc.NotifyVirtualChainChangedResponseMessage.getDefaultInstance()) {
        payload_ = Rpc.NotifyVirtualChainChangedResponseMessage.newBuilder((Rpc.NotifyVirtualChainChangedResponseMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1023;
    }
    private void clearNotifyVirtualChainChangedResponse() {
      if (payloadCase_ == 1023) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    /**
     * 1024 follows 1023 with no gap, unlike the step of two between the other cases. Each case
     * still needs its own distinct number in every check below.
     */
    @Override
    public boolean hasVirtualChainChangedNotification() {
      return payloadCase_ == 1024;
    }
    /**
     * Returns the default instance unless 1024 is active.
     */
    @Override
    public Rpc.VirtualChainChangedNotificationMessage getVirtualChainChangedNotification() {
      if (payloadCase_ == 1024) {
        return (Rpc.VirtualChainChangedNotificationMessage) payload_;
      }
      return Rpc.VirtualChainChangedNotificationMessage.getDefaultInstance();
    }
    private void setVirtualChainChangedNotification(Rpc.VirtualChainChangedNotificationMessage value) {
      value.getClass();
      payload_ = value;
      payloadCase_ = 1024;
    }
    /**
     * Combines only with an existing 1024 payload, otherwise replaces.
     */
    private void mergeVirtualChainChangedNotification(Rpc.VirtualChainChangedNotificationMessage value) {
      value.getClass();
      if (payloadCase_ == 1024
          && payload_ != Rpc.VirtualChainChangedNotificationMessage.getDefaultInstance()) {
        payload_ = Rpc.VirtualChainChangedNotificationMessage.newBuilder((Rpc.VirtualChainChangedNotificationMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1024;
    }
    private void clearVirtualChainChangedNotification() {
      if (payloadCase_ == 1024) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    @Override
    public boolean hasGetBlockResponse() {
      return payloadCase_ == 1026;
    }
    /**
     * Returns the default instance unless 1026 is active.
     */
    @Override
    public Rpc.GetBlockResponseMessage getGetBlockResponse() {
      if (payloadCase_ == 1026) {
        return (Rpc.GetBlockResponseMessage) payload_;
      }
      return Rpc.GetBlockResponseMessage.getDefaultInstance();
    }
    private void setGetBlockResponse(Rpc.GetBlockResponseMessage value) {
      value.getClass();
      payload_ = value;
      payloadCase_ = 1026;
    }
    /**
     * Combines only with an existing 1026 payload, otherwise replaces.
     */
    private void mergeGetBlockResponse(Rpc.GetBlockResponseMessage value) {
      value.getClass();
      if (payloadCase_ == 1026
          && payload_ != Rpc.GetBlockResponseMessage.getDefaultInstance()) {
        payload_ = Rpc.GetBlockResponseMessage.newBuilder((Rpc.GetBlockResponseMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1026;
    }
    private void clearGetBlockResponse() {
      if (payloadCase_ == 1026) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    @Override
    public boolean hasGetSubnetworkResponse() {
      return payloadCase_ == 1028;
    }
    /**
     * Returns the default instance unless 1028 is active.
     */
    @Override
    public Rpc.GetSubnetworkResponseMessage getGetSubnetworkResponse() {
      if (payloadCase_ == 1028) {
        return (Rpc.GetSubnetworkResponseMessage) payload_;
      }
      return Rpc.GetSubnetworkResponseMessage.getDefaultInstance();
    }
    private void setGetSubnetworkResponse(Rpc.GetSubnetworkResponseMessage value) {
      value.getClass();
      payload_ = value;
      payloadCase_ = 1028;
    }
    /**
     * Combines only with an existing 1028 payload, otherwise replaces.
     */
    private void mergeGetSubnetworkResponse(Rpc.GetSubnetworkResponseMessage value) {
      value.getClass();
      if (payloadCase_ == 1028
          && payload_ != Rpc.GetSubnetworkResponseMessage.getDefaultInstance()) {
        payload_ = Rpc.GetSubnetworkResponseMessage.newBuilder((Rpc.GetSubnetworkResponseMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1028;
    }
    private void clearGetSubnetworkResponse() {
      if (payloadCase_ == 1028) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    @Override
    public boolean hasGetVirtualChainFromBlockResponse() {
      return payloadCase_ == 1030;
    }
    /**
     * Returns the default instance unless 1030 is active.
     */
    @Override
    public Rpc.GetVirtualChainFromBlockResponseMessage getGetVirtualChainFromBlockResponse() {
      if (payloadCase_ == 1030) {
        return (Rpc.GetVirtualChainFromBlockResponseMessage) payload_;
      }
      return Rpc.GetVirtualChainFromBlockResponseMessage.getDefaultInstance();
    }
    private void setGetVirtualChainFromBlockResponse(Rpc.GetVirtualChainFromBlockResponseMessage value) {
      value.getClass();
      payload_ = value;
      payloadCase_ = 1030;
    }
    /**
     * Combines only with an existing 1030 payload, otherwise replaces.
     */
    private void mergeGetVirtualChainFromBlockResponse(Rpc.GetVirtualChainFromBlockResponseMessage value) {
      value.getClass();
      if (payloadCase_ == 1030
          && payload_ != Rpc.GetVirtualChainFromBlockResponseMessage.getDefaultInstance()) {
        payload_ = Rpc.GetVirtualChainFromBlockResponseMessage.newBuilder((Rpc.GetVirtualChainFromBlockResponseMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1030;
    }
    private void clearGetVirtualChainFromBlockResponse() {
      if (payloadCase_ == 1030) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    @Override
    public boolean hasGetBlocksResponse() {
      return payloadCase_ == 1032;
    }
    /**
     * Returns the default instance unless 1032 is active.
     */
    @Override
    public Rpc.GetBlocksResponseMessage getGetBlocksResponse() {
      if (payloadCase_ == 1032) {
        return (Rpc.GetBlocksResponseMessage) payload_;
      }
      return Rpc.GetBlocksResponseMessage.getDefaultInstance();
    }
    private void setGetBlocksResponse(Rpc.GetBlocksResponseMessage value) {
      value.getClass();
      payload_ = value;
      payloadCase_ = 1032;
    }
    /**
     * Combines only with an existing 1032 payload, otherwise replaces.
     */
    private void mergeGetBlocksResponse(Rpc.GetBlocksResponseMessage value) {
      value.getClass();
      if (payloadCase_ == 1032
          && payload_ != Rpc.GetBlocksResponseMessage.getDefaultInstance()) {
        payload_ = Rpc.GetBlocksResponseMessage.newBuilder((Rpc.GetBlocksResponseMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1032;
    }
    private void clearGetBlocksResponse() {
      if (payloadCase_ == 1032) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    @Override
    public boolean hasGetBlockCountResponse() {
      return payloadCase_ == 1034;
    }
    /**
     * Returns the default instance unless 1034 is active.
     */
    @Override
    public Rpc.GetBlockCountResponseMessage getGetBlockCountResponse() {
      if (payloadCase_ == 1034) {
        return (Rpc.GetBlockCountResponseMessage) payload_;
      }
      return Rpc.GetBlockCountResponseMessage.getDefaultInstance();
    }
    private void setGetBlockCountResponse(Rpc.GetBlockCountResponseMessage value) {
      value.getClass();
      payload_ = value;
      payloadCase_ = 1034;
    }
    /**
     * Combines only with an existing 1034 payload, otherwise replaces.
     */
    private void mergeGetBlockCountResponse(Rpc.GetBlockCountResponseMessage value) {
      value.getClass();
      if (payloadCase_ == 1034
          && payload_ != Rpc.GetBlockCountResponseMessage.getDefaultInstance()) {
        payload_ = Rpc.GetBlockCountResponseMessage.newBuilder((Rpc.GetBlockCountResponseMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1034;
    }
    private void clearGetBlockCountResponse() {
      if (payloadCase_ == 1034) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    @Override
    public boolean hasGetBlockDagInfoResponse() {
      return payloadCase_ == 1036;
    }
    /**
     * Returns the default instance unless 1036 is active.
     */
    @Override
    public Rpc.GetBlockDagInfoResponseMessage getGetBlockDagInfoResponse() {
      if (payloadCase_ == 1036) {
        return (Rpc.GetBlockDagInfoResponseMessage) payload_;
      }
      return Rpc.GetBlockDagInfoResponseMessage.getDefaultInstance();
    }
    private void setGetBlockDagInfoResponse(Rpc.GetBlockDagInfoResponseMessage value) {
      value.getClass();
      payload_ = value;
      payloadCase_ = 1036;
    }
    /**
     * Combines only with an existing 1036 payload, otherwise replaces.
     */
    private void mergeGetBlockDagInfoResponse(Rpc.GetBlockDagInfoResponseMessage value) {
      value.getClass();
      if (payloadCase_ == 1036
          && payload_ != Rpc.GetBlockDagInfoResponseMessage.getDefaultInstance()) {
        payload_ = Rpc.GetBlockDagInfoResponseMessage.newBuilder((Rpc.GetBlockDagInfoResponseMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1036;
    }
    private void clearGetBlockDagInfoResponse() {
      if (payloadCase_ == 1036) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    @Override
    public boolean hasResolveFinalityConflictResponse() {
      return payloadCase_ == 1038;
    }
    /**
     * Returns the default instance unless 1038 is active.
     */
    @Override
    public Rpc.ResolveFinalityConflictResponseMessage getResolveFinalityConflictResponse() {
      if (payloadCase_ == 1038) {
        return (Rpc.ResolveFinalityConflictResponseMessage) payload_;
      }
      return Rpc.ResolveFinalityConflictResponseMessage.getDefaultInstance();
    }
    private void setResolveFinalityConflictResponse(Rpc.ResolveFinalityConflictResponseMessage value) {
      value.getClass();
      payload_ = value;
      payloadCase_ = 1038;
    }
    /**
     * Combines only with an existing 1038 payload, otherwise replaces.
     */
    private void mergeResolveFinalityConflictResponse(Rpc.ResolveFinalityConflictResponseMessage value) {
      value.getClass();
      if (payloadCase_ == 1038
          && payload_ != Rpc.ResolveFinalityConflictResponseMessage.getDefaultInstance()) {
        payload_ = Rpc.ResolveFinalityConflictResponseMessage.newBuilder((Rpc.ResolveFinalityConflictResponseMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1038;
    }
    private void clearResolveFinalityConflictResponse() {
      if (payloadCase_ == 1038) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    @Override
    public boolean hasNotifyFinalityConflictResponse() {
      return payloadCase_ == 1040;
    }
    /**
     * Returns the default instance unless 1040 is active.
     */
    @Override
    public Rpc.NotifyFinalityConflictResponseMessage getNotifyFinalityConflictResponse() {
      if (payloadCase_ == 1040) {
        return (Rpc.NotifyFinalityConflictResponseMessage) payload_;
      }
      return Rpc.NotifyFinalityConflictResponseMessage.getDefaultInstance();
    }
    private void setNotifyFinalityConflictResponse(Rpc.NotifyFinalityConflictResponseMessage value) {
      value.getClass();
      payload_ = value;
      payloadCase_ = 1040;
    }
    /**
     * Combines only with an existing 1040 payload, otherwise replaces. Every case number used here
     * must match the one in the has-method and getter of the same field.
     */
    private void mergeNotifyFinalityConflictResponse(Rpc.NotifyFinalityConflictResponseMessage value) {
      value.getClass();
      if (payloadCase_ == 1040
          && payload_ != Rpc.NotifyFinalityConflictResponseMessage.getDefaultInstance()) {
        payload_ = Rpc.NotifyFinalityConflictResponseMessage.newBuilder((Rpc.NotifyFinalityConflictResponseMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1040;
    }
  }
}
