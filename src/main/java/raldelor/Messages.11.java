package raldelor;
import com.google.protobuf.GeneratedMessageLite;

public final class Messages {

  /**
   * Request envelope whose payload is a protobuf oneof, so at most one request member is held at a
   * time. The mutators are private, so only code inside this class can change which member is
   * active.
   */
  public static final class KaspadRequest extends
      GeneratedMessageLite<
          KaspadRequest, KaspadRequest.Builder> implements
      KaspadRequestOrBuilder {

    /**
     * 0 means no member is set. Any other value equals the field number in the comment above that
     * member's methods, e.g. 1025 for getBlockRequest. This field must always be written together
     * with payload_, because the getters cast payload_ based on this number alone.
     */
    private int payloadCase_ = 0;
    /**
     * Holds the message for the active member, or null when payloadCase_ is 0. Its type is Object
     * because members of different message types share this one slot.
     */
    private java.lang.Object payload_;

    // GetSinkRequestMessage getSinkRequest = 1012;
    private void mergeGetSinkRequest(Rpc.GetSinkRequestMessage value) {
      // Null is rejected before any field changes, so a failed merge leaves the current payload in
      // place.
      if (value == null) {
        throw new NullPointerException();
      }
      // The `!=` is a reference check against the shared default instance. When payload_ is that
      // instance, value is stored directly, because merging into an empty default would only
      // allocate a message equal to value.
      if (payloadCase_ == 1012 &&
          payload_ != Rpc.GetSinkRequestMessage.getDefaultInstance()) {
        // This branch runs when the same member is already set. Fields of value are merged over
        // the current message through a new builder, so the message object previously held is not
        // modified. Under protobuf merge rules, scalar fields set in value win and repeated fields
        // are appended. buildPartial skips the required-field check.
        payload_ = Rpc.GetSinkRequestMessage.newBuilder((Rpc.GetSinkRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        // This branch runs when a different member, or none, was active. The old payload is
        // dropped, not merged. For example, with payloadCase_ at 1014, mergeGetSinkRequest stores
        // value as is and the mempool entry request is lost.
        payload_ = value;
      }
      // Written after payload_, so both fields agree again before the method returns.
      payloadCase_ = 1012;
    }

    private void clearGetSinkRequest() {
      // Guarded so that clearing a member that is not active does nothing. For example, with
      // payloadCase_ at 1025, clearGetSinkRequest leaves the block request untouched.
      if (payloadCase_ == 1012) {
        payloadCase_ = 0;
        // The null reference is never handed out, because every getter checks payloadCase_ before
        // reading payload_.
        payload_ = null;
      }
    }

    // GetMempoolEntryRequestMessage getMempoolEntryRequest = 1014;
    @Override
    public boolean hasGetMempoolEntryRequest() {
      // False whenever another member is active or none is set.
      return payloadCase_ == 1014;
    }

    @Override
    public Rpc.GetMempoolEntryRequestMessage getGetMempoolEntryRequest() {
      // The cast holds only because every writer that sets 1014 also stores a
      // GetMempoolEntryRequestMessage in payload_. A mismatch would surface here as a
      // ClassCastException.
      if (payloadCase_ == 1014) {
        return (Rpc.GetMempoolEntryRequestMessage) payload_;
      }
      // Never returns null. An inactive member reads as its default instance, so a caller that
      // skips hasGetMempoolEntryRequest sees empty field values rather than an exception.
      return Rpc.GetMempoolEntryRequestMessage.getDefaultInstance();
    }

    private void setGetMempoolEntryRequest(Rpc.GetMempoolEntryRequestMessage value) {
      // Null is rejected before either field is written, so a failed set keeps the previous
      // payload.
      if (value == null) {
        throw new NullPointerException();
      }
      // Replaces whichever member was active, with no merge. Setting 1014 while 1016 is active
      // drops the peer-info request.
      payload_ = value;
      payloadCase_ = 1014;
    }

    private void mergeGetMempoolEntryRequest(Rpc.GetMempoolEntryRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      // Merges into the current message only if this member is already set and is not the shared
      // default instance; otherwise value replaces the payload.
      if (payloadCase_ == 1014 &&
          payload_ != Rpc.GetMempoolEntryRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetMempoolEntryRequestMessage.newBuilder((Rpc.GetMempoolEntryRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1014;
    }

    private void clearGetMempoolEntryRequest() {
      // Does nothing unless 1014 is the active case.
      if (payloadCase_ == 1014) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    // GetConnectedPeerInfoRequestMessage getConnectedPeerInfoRequest = 1016;
    @Override
    public boolean hasGetConnectedPeerInfoRequest() {
      // Same pattern as the members above; only the message type and field number differ. Each
      // member needs a number distinct from every other here, or two members would share a case
      // and the getters would cast to the wrong type.
      return payloadCase_ == 1016;
    }

    @Override
    public Rpc.GetConnectedPeerInfoRequestMessage getGetConnectedPeerInfoRequest() {
      if (payloadCase_ == 1016) {
        return (Rpc.GetConnectedPeerInfoRequestMessage) payload_;
      }
      return Rpc.GetConnectedPeerInfoRequestMessage.getDefaultInstance();
    }

    private void setGetConnectedPeerInfoRequest(Rpc.GetConnectedPeerInfoRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      // Overwrites any active member outright; use the merge method to combine with an existing
      // peer-info request.
      payload_ = value;
      payloadCase_ = 1016;
    }

    private void mergeGetConnectedPeerInfoRequest(Rpc.GetConnectedPeerInfoRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      if (payloadCase_ == 1016 &&
          payload_ != Rpc.GetConnectedPeerInfoRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetConnectedPeerInfoRequestMessage.newBuilder((Rpc.GetConnectedPeerInfoRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1016;
    }

    private void clearGetConnectedPeerInfoRequest() {
      if (payloadCase_ == 1016) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    // AddPeerRequestMessage addPeerRequest = 1018;
    @Override
    public boolean hasAddPeerRequest() {
      return payloadCase_ == 1018;
    }

    @Override
    public Rpc.AddPeerRequestMessage getAddPeerRequest() {
      if (payloadCase_ == 1018) {
        return (Rpc.AddPeerRequestMessage) payload_;
      }
      return Rpc.AddPeerRequestMessage.getDefaultInstance();
    }

    private void setAddPeerRequest(Rpc.AddPeerRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      payload_ = value;
      payloadCase_ = 1018;
    }

    private void mergeAddPeerRequest(Rpc.AddPeerRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      if (payloadCase_ == 1018 &&
          payload_ != Rpc.AddPeerRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.AddPeerRequestMessage.newBuilder((Rpc.AddPeerRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1018;
    }

    private void clearAddPeerRequest() {
      if (payloadCase_ == 1018) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    // SubmitTransactionRequestMessage submitTransactionRequest = 1020;
    @Override
    public boolean hasSubmitTransactionRequest() {
      return payloadCase_ == 1020;
    }

    @Override
    public Rpc.SubmitTransactionRequestMessage getSubmitTransactionRequest() {
      if (payloadCase_ == 1020) {
        return (Rpc.SubmitTransactionRequestMessage) payload_;
      }
      return Rpc.SubmitTransactionRequestMessage.getDefaultInstance();
    }

    private void setSubmitTransactionRequest(Rpc.SubmitTransactionRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      payload_ = value;
      payloadCase_ = 1020;
    }

    private void mergeSubmitTransactionRequest(Rpc.SubmitTransactionRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      if (payloadCase_ == 1020 &&
          payload_ != Rpc.SubmitTransactionRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.SubmitTransactionRequestMessage.newBuilder((Rpc.SubmitTransactionRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1020;
    }

    private void clearSubmitTransactionRequest() {
      if (payloadCase_ == 1020) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    // NotifyVirtualChainChangedRequestMessage notifyVirtualChainChangedRequest = 1022;
    @Override
    public boolean hasNotifyVirtualChainChangedRequest() {
      return payloadCase_ == 1022;
    }

    @Override
    public Rpc.NotifyVirtualChainChangedRequestMessage getNotifyVirtualChainChangedRequest() {
      if (payloadCase_ == 1022) {
        return (Rpc.NotifyVirtualChainChangedRequestMessage) payload_;
      }
      return Rpc.NotifyVirtualChainChangedRequestMessage.getDefaultInstance();
    }

    private void setNotifyVirtualChainChangedRequest(Rpc.NotifyVirtualChainChangedRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      payload_ = value;
      payloadCase_ = 1022;
    }

    private void mergeNotifyVirtualChainChangedRequest(Rpc.NotifyVirtualChainChangedRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      if (payloadCase_ == 1022 &&
          payload_ != Rpc.NotifyVirtualChainChangedRequestMessage.getDefaultInstance()) {
        // Field number 1022 must match the proto definition, since the same number is used for
        // both has checks and casts.
        payload_ = Rpc.NotifyVirtualChainChangedRequestMessage.newBuilder((Rpc.NotifyVirtualChainChangedRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1022;
    }

    private void clearNotifyVirtualChainChangedRequest() {
      if (payloadCase_ == 1022) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    // GetBlockRequestMessage getBlockRequest = 1025;
    @Override
    public boolean hasGetBlockRequest() {
      return payloadCase_ == 1025;
    }

    @Override
    public Rpc.GetBlockRequestMessage getGetBlockRequest() {
      if (payloadCase_ == 1025) {
        return (Rpc.GetBlockRequestMessage) payload_;
      }
      return Rpc.GetBlockRequestMessage.getDefaultInstance();
    }

    private void setGetBlockRequest(Rpc.GetBlockRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      payload_ = value;
      payloadCase_ = 1025;
    }

    private void mergeGetBlockRequest(Rpc.GetBlockRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      if (payloadCase_ == 1025 &&
          payload_ != Rpc.GetBlockRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetBlockRequestMessage.newBuilder((Rpc.GetBlockRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1025;
    }

    private void clearGetBlockRequest() {
      if (payloadCase_ == 1025) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    // GetSubnetworkRequestMessage getSubnetworkRequest = 1027;
    @Override
    public boolean hasGetSubnetworkRequest() {
      return payloadCase_ == 1027;
    }

    @Override
    public Rpc.GetSubnetworkRequestMessage getGetSubnetworkRequest() {
      if (payloadCase_ == 1027) {
        return (Rpc.GetSubnetworkRequestMessage) payload_;
      }
      return Rpc.GetSubnetworkRequestMessage.getDefaultInstance();
    }

    private void setGetSubnetworkRequest(Rpc.GetSubnetworkRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      payload_ = value;
      payloadCase_ = 1027;
    }

    private void mergeGetSubnetworkRequest(Rpc.GetSubnetworkRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      if (payloadCase_ == 1027 &&
          payload_ != Rpc.GetSubnetworkRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetSubnetworkRequestMessage.newBuilder((Rpc.GetSubnetworkRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1027;
    }

    private void clearGetSubnetworkRequest() {
      if (payloadCase_ == 1027) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    // GetVirtualChainFromBlockRequestMessage getVirtualChainFromBlockRequest = 1029;
    @Override
    public boolean hasGetVirtualChainFromBlockRequest() {
      return payloadCase_ == 1029;
    }

    @Override
    public Rpc.GetVirtualChainFromBlockRequestMessage getGetVirtualChainFromBlockRequest() {
      if (payloadCase_ == 1029) {
        return (Rpc.GetVirtualChainFromBlockRequestMessage) payload_;
      }
      return Rpc.GetVirtualChainFromBlockRequestMessage.getDefaultInstance();
    }

    private void setGetVirtualChainFromBlockRequest(Rpc.GetVirtualChainFromBlockRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      payload_ = value;
      payloadCase_ = 1029;
    }

    private void mergeGetVirtualChainFromBlockRequest(Rpc.GetVirtualChainFromBlockRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      if (payloadCase_ == 1029 &&
          payload_ != Rpc.GetVirtualChainFromBlockRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetVirtualChainFromBlockRequestMessage.newBuilder((Rpc.GetVirtualChainFromBlockRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1029;
    }

    private void clearGetVirtualChainFromBlockRequest() {
      if (payloadCase_ == 1029) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    // GetBlocksRequestMessage getBlocksRequest = 1031;
    @Override
    public boolean hasGetBlocksRequest() {
      return payloadCase_ == 1031;
    }

    @Override
    public Rpc.GetBlocksRequestMessage getGetBlocksRequest() {
      if (payloadCase_ == 1031) {
        // The cast relies on payloadCase_ 1031 having been set only alongside a
        // GetBlocksRequestMessage.
        return (Rpc.GetBlocksRequestMessage) payload_;
      }
      return Rpc.GetBlocksRequestMessage.getDefaultInstance();
    }

    private void setGetBlocksRequest(Rpc.GetBlocksRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      payload_ = value;
      payloadCase_ = 1031;
    }

    private void mergeGetBlocksRequest(Rpc.GetBlocksRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      if (payloadCase_ == 1031 &&
          payload_ != Rpc.GetBlocksRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetBlocksRequestMessage.newBuilder((Rpc.GetBlocksRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1031;
    }

    private void clearGetBlocksRequest() {
      if (payloadCase_ == 1031) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    // GetBlockCountRequestMessage getBlockCountRequest = 1033;
    @Override
    public boolean hasGetBlockCountRequest() {
      return payloadCase_ == 1033;
    }

    @Override
    public Rpc.GetBlockCountRequestMessage getGetBlockCountRequest() {
      if (payloadCase_ == 1033) {
        return (Rpc.GetBlockCountRequestMessage) payload_;
      }
      return Rpc.GetBlockCountRequestMessage.getDefaultInstance();
    }

    private void setGetBlockCountRequest(Rpc.GetBlockCountRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      payload_ = value;
      payloadCase_ = 1033;
    }

    private void mergeGetBlockCountRequest(Rpc.GetBlockCountRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      if (payloadCase_ == 1033 &&
          payload_ != Rpc.GetBlockCountRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetBlockCountRequestMessage.newBuilder((Rpc.GetBlockCountRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1033;
    }

    private void clearGetBlockCountRequest() {
      if (payloadCase_ == 1033) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    // GetBlockDagInfoRequestMessage getBlockDagInfoRequest = 1035;
    @Override
    public boolean hasGetBlockDagInfoRequest() {
      return payloadCase_ == 1035;
    }

    @Override
    public Rpc.GetBlockDagInfoRequestMessage getGetBlockDagInfoRequest() {
      if (payloadCase_ == 1035) {
        return (Rpc.GetBlockDagInfoRequestMessage) payload_;
      }
      return Rpc.GetBlockDagInfoRequestMessage.getDefaultInstance();
    }

    private void setGetBlockDagInfoRequest(Rpc.GetBlockDagInfoRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      payload_ = value;
      payloadCase_ = 1035;
    }

    private void mergeGetBlockDagInfoRequest(Rpc.GetBlockDagInfoRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      if (payloadCase_ == 1035 &&
          payload_ != Rpc.GetBlockDagInfoRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetBlockDagInfoRequestMessage.newBuilder((Rpc.GetBlockDagInfoRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1035;
    }

    private void clearGetBlockDagInfoRequest() {
      if (payloadCase_ == 1035) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    // ResolveFinalityConflictRequestMessage resolveFinalityConflictRequest = 1037;
    @Override
    public boolean hasResolveFinalityConflictRequest() {
      return payloadCase_ == 1037;
    }

    @Override
    public Rpc.ResolveFinalityConflictRequestMessage getResolveFinalityConflictRequest() {
      if (payloadCase_ == 1037) {
        return (Rpc.ResolveFinalityConflictRequestMessage) payload_;
      }
      return Rpc.ResolveFinalityConflictRequestMessage.getDefaultInstance();
    }

    private void setResolveFinalityConflictRequest(Rpc.ResolveFinalityConflictRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      payload_ = value;
      payloadCase_ = 1037;
    }

    private void mergeResolveFinalityConflictRequest(Rpc.ResolveFinalityConflictRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      if (payloadCase_ == 1037 &&
          payload_ != Rpc.ResolveFinalityConflictRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.ResolveFinalityConflictRequestMessage.newBuilder((Rpc.ResolveFinalityConflictRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1037;
    }

    private void clearResolveFinalityConflictRequest() {
      if (payloadCase_ == 1037) {
        // Resets to the no-member state; afterwards every has method returns false and every
        // getter returns its default instance.
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    // NotifyFinalityConflictRequestMessage notifyFinalityConflictRequest = 1039;
    @Override
    public boolean hasNotifyFinalityConflictRequest() {
      return payloadCase_ == 1039;
    }

    @Override
    public Rpc.NotifyFinalityConflictRequestMessage getNotifyFinalityConflictRequest() {
      if (payloadCase_ == 1039) {
        return (Rpc.NotifyFinalityConflictRequestMessage) payload_;
      }
      return Rpc.NotifyFinalityConflictRequestMessage.getDefaultInstance();
    }

    private void setNotifyFinalityConflictRequest(Rpc.NotifyFinalityConflictRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      payload_ = value;
      payloadCase_ = 1039;
    }

    private void mergeNotifyFinalityConflictRequest(Rpc.NotifyFinalityConflictRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      if (payloadCase_ == 1039 &&
          payload_ != Rpc.NotifyFinalityConflictRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.NotifyFinalityConflictRequestMessage.newBuilder((Rpc.NotifyFinalityConflictRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1039;
    }

    private void clearNotifyFinalityConflictRequest() {
      if (payloadCase_ == 1039) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    // GetMempoolEntriesRequestMessage getMempoolEntriesRequest = 1043;
    @Override
    public boolean hasGetMempoolEntriesRequest() {
      return payloadCase_ == 1043;
    }

    @Override
    public Rpc.GetMempoolEntriesRequestMessage getGetMempoolEntriesRequest() {
      if (payloadCase_ == 1043) {
        return (Rpc.GetMempoolEntriesRequestMessage) payload_;
      }
      return Rpc.GetMempoolEntriesRequestMessage.getDefaultInstance();
    }

    private void setGetMempoolEntriesRequest(Rpc.GetMempoolEntriesRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      payload_ = value;
      payloadCase_ = 1043;
    }

    private void mergeGetMempoolEntriesRequest(Rpc.GetMempoolEntriesRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      if (payloadCase_ == 1043 &&
          payload_ != Rpc.GetMempoolEntriesRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetMempoolEntriesRequestMessage.newBuilder((Rpc.GetMempoolEntriesRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1043;
    }

    private void clearGetMempoolEntriesRequest() {
      if (payloadCase_ == 1043) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    // ShutdownRequestMessage shutdownRequest = 1045;
    @Override
    public boolean hasShutdownRequest() {
      return payloadCase_ == 1045;
    }

    @Override
    public Rpc.ShutdownRequestMessage getShutdownRequest() {
      if (payloadCase_ == 1045) {
        return (Rpc.ShutdownRequestMessage) payload_;
      }
      return Rpc.ShutdownRequestMessage.getDefaultInstance();
    }

    private void setShutdownRequest(Rpc.ShutdownRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      payload_ = value;
      payloadCase_ = 1045;
    }

    private void mergeShutdownRequest(Rpc.ShutdownRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      if (payloadCase_ == 1045 &&
          payload_ != Rpc.ShutdownRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.ShutdownRequestMessage.newBuilder((Rpc.ShutdownRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1045;
    }

    private void clearShutdownRequest() {
      if (payloadCase_ == 1045) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    // GetHeadersRequestMessage getHeadersRequest = 1047;
    @Override
    public boolean hasGetHeadersRequest() {
      return payloadCase_ == 1047;
    }

    @Override
    public Rpc.GetHeadersRequestMessage getGetHeadersRequest() {
      if (payloadCase_ == 1047) {
        return (Rpc.GetHeadersRequestMessage) payload_;
      }
      return Rpc.GetHeadersRequestMessage.getDefaultInstance();
    }

    private void setGetHeadersRequest(Rpc.GetHeadersRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      payload_ = value;
      payloadCase_ = 1047;
    }

    private void mergeGetHeadersRequest(Rpc.GetHeadersRequestMessage value) {
      if (value == null) {
        throw new NullPointerException();
      }
      if (payloadCase_ == 1047 &&
          payload_ != Rpc.GetHeadersRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetHeadersRequestMessage.newBuilder((Rpc.GetHeadersRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1047;
    }

    private void clearGetHeadersRequest() {
      if (payloadCase_ == 1047) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

  }

}
