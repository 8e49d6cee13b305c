package raldelor;

/**
 * Outer holder for the raldelor message types. It is final and serves only as a namespace for the
 * nested classes.
 */
public final class Messages {


  /**
   * Protobuf type {@code raldelor.KaspadRequest}
   */
  public  static final class KaspadRequest extends
      com.google.protobuf.GeneratedMessageLite<
          KaspadRequest, KaspadRequest.Builder> implements
      KaspadRequestOrBuilder {
    /**
     * Field number of the payload member that is currently set, or 0 when none is. Every setter
     * writes it together with payload_, and every getter checks it before casting payload_. The
     * two must always change as a pair.
     */
    private int payloadCase_ = 0;
    /**
     * Holds the single payload message that matches payloadCase_, or null when payloadCase_ is 0.
     * It is typed as Object because any of the alternatives may be stored here.
     */
    private java.lang.Object payload_;

    /**
     * <code>.raldelor.GetMempoolEntriesByAddressesRequestMessage getMempoolEntriesByAddressesRequest = 1084;</code>
     */
    @java.lang.Override
    public Rpc.GetMempoolEntriesByAddressesRequestMessage getGetMempoolEntriesByAddressesRequest() {
      // The cast below is valid only because payloadCase_ proves which message type payload_
      // holds. Testing any other number here would risk a ClassCastException.
      if (payloadCase_ == 1084) {
         return (Rpc.GetMempoolEntriesByAddressesRequestMessage) payload_;
      }
      // Never returns null. When another member is set, or none is, callers get the shared empty
      // instance, so they can read fields without checking first.
      return Rpc.GetMempoolEntriesByAddressesRequestMessage.getDefaultInstance();
    }
    /**
     * <code>.raldelor.GetMempoolEntriesByAddressesRequestMessage getMempoolEntriesByAddressesRequest = 1084;</code>
     */
    private void setGetMempoolEntriesByAddressesRequest(Rpc.GetMempoolEntriesByAddressesRequestMessage value) {
      // Throws NullPointerException for a null argument before anything is written, so a failed
      // call leaves the previous payload in place.
      value.getClass();
   payload_ = value;
      // Setting a member replaces whatever member was active. For example, calling this after
      // setGetCoinSupplyRequest leaves payloadCase_ at 1084, and the coin supply request is
      // dropped.
      payloadCase_ = 1084;
    }
    /**
     * <code>.raldelor.GetMempoolEntriesByAddressesRequestMessage getMempoolEntriesByAddressesRequest = 1084;</code>
     */
    private void mergeGetMempoolEntriesByAddressesRequest(Rpc.GetMempoolEntriesByAddressesRequestMessage value) {
      value.getClass();
  // The comparison with the default instance is by reference. Fields are combined only when this
  // member is already set to a real message; otherwise the argument is stored as it is.
  if (payloadCase_ == 1084
          && payload_ != Rpc.GetMempoolEntriesByAddressesRequestMessage.getDefaultInstance()) {
        // Under protobuf merge rules, fields set in value overwrite those already present, and
        // repeated fields are appended. buildPartial skips the initialization check, so an
        // incomplete result is kept rather than rejected.
        payload_ = Rpc.GetMempoolEntriesByAddressesRequestMessage.newBuilder((Rpc.GetMempoolEntriesByAddressesRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        // Reached when a different member is active, when no member is, or when this member holds
        // the empty default. Any other member is discarded rather than merged.
        payload_ = value;
      }
      // Written after payload_, so the case number always matches what was just stored.
      payloadCase_ = 1084;
    }
    /**
     * <code>.raldelor.GetMempoolEntriesByAddressesRequestMessage getMempoolEntriesByAddressesRequest = 1084;</code>
     */
    private void clearGetMempoolEntriesByAddressesRequest() {
      // Because of this guard, clearing a member that is not active does nothing. It never wipes
      // another member of the payload.
      if (payloadCase_ == 1084) {
        payloadCase_ = 0;
        // Dropping the reference lets the old message be collected and keeps payload_ null
        // whenever payloadCase_ is 0.
        payload_ = null;
      }
    }

    /**
     * <code>.raldelor.GetCoinSupplyRequestMessage getCoinSupplyRequest = 1086;</code>
     */
    @java.lang.Override
    public boolean hasGetCoinSupplyRequest() {
      // True only while this member is the active one. At most one has-method of the payload can
      // return true at a time.
      return payloadCase_ == 1086;
    }
    /**
     * <code>.raldelor.GetCoinSupplyRequestMessage getCoinSupplyRequest = 1086;</code>
     */
    @java.lang.Override
    public Rpc.GetCoinSupplyRequestMessage getGetCoinSupplyRequest() {
      // A mismatched case falls through to the default instance, so a request holding a ping reads
      // here as an empty coin supply request.
      if (payloadCase_ == 1086) {
         return (Rpc.GetCoinSupplyRequestMessage) payload_;
      }
      return Rpc.GetCoinSupplyRequestMessage.getDefaultInstance();
    }
    /**
     * <code>.raldelor.GetCoinSupplyRequestMessage getCoinSupplyRequest = 1086;</code>
     */
    private void setGetCoinSupplyRequest(Rpc.GetCoinSupplyRequestMessage value) {
      // The null check comes first so that a null argument cannot leave payloadCase_ at 1086 with
      // nothing stored.
      value.getClass();
   payload_ = value;
      payloadCase_ = 1086;
    }
    /**
     * <code>.raldelor.GetCoinSupplyRequestMessage getCoinSupplyRequest = 1086;</code>
     */
    private void mergeGetCoinSupplyRequest(Rpc.GetCoinSupplyRequestMessage value) {
      value.getClass();
  // When another member is active, such as 1088, the merge does not combine anything. It simply
  // switches the payload to this value.
  if (payloadCase_ == 1086
          && payload_ != Rpc.GetCoinSupplyRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetCoinSupplyRequestMessage.newBuilder((Rpc.GetCoinSupplyRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1086;
    }
    /**
     * <code>.raldelor.GetCoinSupplyRequestMessage getCoinSupplyRequest = 1086;</code>
     */
    private void clearGetCoinSupplyRequest() {
      // A no-op unless 1086 is active. Calling it after setPingRequest leaves the ping untouched.
      if (payloadCase_ == 1086) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    /**
     * <code>.raldelor.PingRequestMessage pingRequest = 1088;</code>
     */
    @java.lang.Override
    public boolean hasPingRequest() {
      // Reading getPingRequest without this check cannot tell an unset ping apart from an empty
      // one that was set.
      return payloadCase_ == 1088;
    }
    /**
     * <code>.raldelor.PingRequestMessage pingRequest = 1088;</code>
     */
    @java.lang.Override
    public Rpc.PingRequestMessage getPingRequest() {
      if (payloadCase_ == 1088) {
         return (Rpc.PingRequestMessage) payload_;
      }
      return Rpc.PingRequestMessage.getDefaultInstance();
    }
    /**
     * <code>.raldelor.PingRequestMessage pingRequest = 1088;</code>
     */
    private void setPingRequest(Rpc.PingRequestMessage value) {
      value.getClass();
   payload_ = value;
      payloadCase_ = 1088;
    }
    /**
     * <code>.raldelor.PingRequestMessage pingRequest = 1088;</code>
     */
    private void mergePingRequest(Rpc.PingRequestMessage value) {
      value.getClass();
  // Merging into the shared default instance is avoided because that object is shared by every
  // reader. Instead, the value replaces it.
  if (payloadCase_ == 1088
          && payload_ != Rpc.PingRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.PingRequestMessage.newBuilder((Rpc.PingRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1088;
    }
    /**
     * <code>.raldelor.PingRequestMessage pingRequest = 1088;</code>
     */
    private void clearPingRequest() {
      if (payloadCase_ == 1088) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    /**
     * <code>.raldelor.GetMetricsRequestMessage getMetricsRequest = 1090;</code>
     */
    @java.lang.Override
    public boolean hasGetMetricsRequest() {
      // Becomes false as soon as any other payload member is set or merged.
      return payloadCase_ == 1090;
    }
    /**
     * <code>.raldelor.GetMetricsRequestMessage getMetricsRequest = 1090;</code>
     */
    @java.lang.Override
    public Rpc.GetMetricsRequestMessage getGetMetricsRequest() {
      if (payloadCase_ == 1090) {
         return (Rpc.GetMetricsRequestMessage) payload_;
      }
      return Rpc.GetMetricsRequestMessage.getDefaultInstance();
    }
    /**
     * <code>.raldelor.GetMetricsRequestMessage getMetricsRequest = 1090;</code>
     */
    private void setGetMetricsRequest(Rpc.GetMetricsRequestMessage value) {
      value.getClass();
   payload_ = value;
      payloadCase_ = 1090;
    }
    /**
     * <code>.raldelor.GetMetricsRequestMessage getMetricsRequest = 1090;</code>
     */
    private void mergeGetMetricsRequest(Rpc.GetMetricsRequestMessage value) {
      value.getClass();
  // If the active message is the default instance, it is replaced, not rebuilt, so no builder is
  // created.
  if (payloadCase_ == 1090
          && payload_ != Rpc.GetMetricsRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetMetricsRequestMessage.newBuilder((Rpc.GetMetricsRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1090;
    }
    /**
     * <code>.raldelor.GetMetricsRequestMessage getMetricsRequest = 1090;</code>
     */
    private void clearGetMetricsRequest() {
      if (payloadCase_ == 1090) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    /**
     * <code>.raldelor.GetServerInfoRequestMessage getServerInfoRequest = 1092;</code>
     */
    @java.lang.Override
    public boolean hasGetServerInfoRequest() {
      return payloadCase_ == 1092;
    }
    /**
     * <code>.raldelor.GetServerInfoRequestMessage getServerInfoRequest = 1092;</code>
     */
    @java.lang.Override
    public Rpc.GetServerInfoRequestMessage getGetServerInfoRequest() {
      if (payloadCase_ == 1092) {
         return (Rpc.GetServerInfoRequestMessage) payload_;
      }
      return Rpc.GetServerInfoRequestMessage.getDefaultInstance();
    }
    /**
     * <code>.raldelor.GetServerInfoRequestMessage getServerInfoRequest = 1092;</code>
     */
    private void setGetServerInfoRequest(Rpc.GetServerInfoRequestMessage value) {
      value.getClass();
   payload_ = value;
      payloadCase_ = 1092;
    }
    /**
     * <code>.raldelor.GetServerInfoRequestMessage getServerInfoRequest = 1092;</code>
     */
    private void mergeGetServerInfoRequest(Rpc.GetServerInfoRequestMessage value) {
      value.getClass();
  if (payloadCase_ == 1092
          && payload_ != Rpc.GetServerInfoRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetServerInfoRequestMessage.newBuilder((Rpc.GetServerInfoRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1092;
    }
    /**
     * <code>.raldelor.GetServerInfoRequestMessage getServerInfoRequest = 1092;</code>
     */
    private void clearGetServerInfoRequest() {
      if (payloadCase_ == 1092) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    /**
     * <code>.raldelor.GetSyncStatusRequestMessage getSyncStatusRequest = 1094;</code>
     */
    @java.lang.Override
    public boolean hasGetSyncStatusRequest() {
      return payloadCase_ == 1094;
    }
    /**
     * <code>.raldelor.GetSyncStatusRequestMessage getSyncStatusRequest = 1094;</code>
     */
    @java.lang.Override
    public Rpc.GetSyncStatusRequestMessage getGetSyncStatusRequest() {
      if (payloadCase_ == 1094) {
         return (Rpc.GetSyncStatusRequestMessage) payload_;
      }
      return Rpc.GetSyncStatusRequestMessage.getDefaultInstance();
    }
    /**
     * <code>.raldelor.GetSyncStatusRequestMessage getSyncStatusRequest = 1094;</code>
     */
    private void setGetSyncStatusRequest(Rpc.GetSyncStatusRequestMessage value) {
      value.getClass();
   payload_ = value;
      payloadCase_ = 1094;
    }
    /**
     * <code>.raldelor.GetSyncStatusRequestMessage getSyncStatusRequest = 1094;</code>
     */
    private void mergeGetSyncStatusRequest(Rpc.GetSyncStatusRequestMessage value) {
      value.getClass();
  if (payloadCase_ == 1094
          && payload_ != Rpc.GetSyncStatusRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetSyncStatusRequestMessage.newBuilder((Rpc.GetSyncStatusRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1094;
    }
    /**
     * <code>.raldelor.GetSyncStatusRequestMessage getSyncStatusRequest = 1094;</code>
     */
    private void clearGetSyncStatusRequest() {
      if (payloadCase_ == 1094) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    /**
     * <code>.raldelor.GetDaaScoreTimestampEstimateRequestMessage getDaaScoreTimestampEstimateRequest = 1096;</code>
     */
    @java.lang.Override
    public boolean hasGetDaaScoreTimestampEstimateRequest() {
      return payloadCase_ == 1096;
    }
    /**
     * <code>.raldelor.GetDaaScoreTimestampEstimateRequestMessage getDaaScoreTimestampEstimateRequest = 1096;</code>
     */
    @java.lang.Override
    public Rpc.GetDaaScoreTimestampEstimateRequestMessage getGetDaaScoreTimestampEstimateRequest() {
      if (payloadCase_ == 1096) {
         return (Rpc.GetDaaScoreTimestampEstimateRequestMessage) payload_;
      }
      return Rpc.GetDaaScoreTimestampEstimateRequestMessage.getDefaultInstance();
    }
    /**
     * <code>.raldelor.GetDaaScoreTimestampEstimateRequestMessage getDaaScoreTimestampEstimateRequest = 1096;</code>
     */
    private void setGetDaaScoreTimestampEstimateRequest(Rpc.GetDaaScoreTimestampEstimateRequestMessage value) {
      value.getClass();
   payload_ = value;
      payloadCase_ = 1096;
    }
    /**
     * <code>.raldelor.GetDaaScoreTimestampEstimateRequestMessage getDaaScoreTimestampEstimateRequest = 1096;</code>
     */
    private void mergeGetDaaScoreTimestampEstimateRequest(Rpc.GetDaaScoreTimestampEstimateRequestMessage value) {
      value.getClass();
  if (payloadCase_ == 1096
          && payload_ != Rpc.GetDaaScoreTimestampEstimateRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetDaaScoreTimestampEstimateRequestMessage.newBuilder((Rpc.GetDaaScoreTimestampEstimateRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1096;
    }
    /**
     * <code>.raldelor.GetDaaScoreTimestampEstimateRequestMessage getDaaScoreTimestampEstimateRequest = 1096;</code>
     */
    private void clearGetDaaScoreTimestampEstimateRequest() {
      if (payloadCase_ == 1096) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    /**
     * <code>.raldelor.SubmitTransactionReplacementRequestMessage submitTransactionReplacementRequest = 1100;</code>
     */
    @java.lang.Override
    public boolean hasSubmitTransactionReplacementRequest() {
      // True only while 1100 is active. The replacement request shares the slot with every other
      // request kind in this payload.
      return payloadCase_ == 1100;
    }
    /**
     * <code>.raldelor.SubmitTransactionReplacementRequestMessage submitTransactionReplacementRequest = 1100;</code>
     */
    @java.lang.Override
    public Rpc.SubmitTransactionReplacementRequestMessage getSubmitTransactionReplacementRequest() {
      if (payloadCase_ == 1100) {
         return (Rpc.SubmitTransactionReplacementRequestMessage) payload_;
      }
      return Rpc.SubmitTransactionReplacementRequestMessage.getDefaultInstance();
    }
    /**
     * <code>.raldelor.SubmitTransactionReplacementRequestMessage submitTransactionReplacementRequest = 1100;</code>
     */
    private void setSubmitTransactionReplacementRequest(Rpc.SubmitTransactionReplacementRequestMessage value) {
      value.getClass();
   payload_ = value;
      payloadCase_ = 1100;
    }
    /**
     * <code>.raldelor.SubmitTransactionReplacementRequestMessage submitTransactionReplacementRequest = 1100;</code>
     */
    private void mergeSubmitTransactionReplacementRequest(Rpc.SubmitTransactionReplacementRequestMessage value) {
      value.getClass();
  // Each member repeats the same pattern with its own number. A copied block must use the same
  // number in the has, get, set, merge and clear methods, or the getters will cast the wrong type.
  if (payloadCase_ == 1100
          && payload_ != Rpc.SubmitTransactionReplacementRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.SubmitTransactionReplacementRequestMessage.newBuilder((Rpc.SubmitTransactionReplacementRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1100;
    }
    /**
     * <code>.raldelor.SubmitTransactionReplacementRequestMessage submitTransactionReplacementRequest = 1100;</code>
     */
    private void clearSubmitTransactionReplacementRequest() {
      // Resetting to 0 and null together restores the state of a freshly built request.
      if (payloadCase_ == 1100) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    /**
     * <code>.raldelor.GetConnectionsRequestMessage getConnectionsRequest = 1102;</code>
     */
    @java.lang.Override
    public boolean hasGetConnectionsRequest() {
      return payloadCase_ == 1102;
    }
    /**
     * <code>.raldelor.GetConnectionsRequestMessage getConnectionsRequest = 1102;</code>
     */
    @java.lang.Override
    public Rpc.GetConnectionsRequestMessage getGetConnectionsRequest() {
      if (payloadCase_ == 1102) {
         return (Rpc.GetConnectionsRequestMessage) payload_;
      }
      return Rpc.GetConnectionsRequestMessage.getDefaultInstance();
    }
    /**
     * <code>.raldelor.GetConnectionsRequestMessage getConnectionsRequest = 1102;</code>
     */
    private void setGetConnectionsRequest(Rpc.GetConnectionsRequestMessage value) {
      value.getClass();
   payload_ = value;
      payloadCase_ = 1102;
    }
    /**
     * <code>.raldelor.GetConnectionsRequestMessage getConnectionsRequest = 1102;</code>
     */
    private void mergeGetConnectionsRequest(Rpc.GetConnectionsRequestMessage value) {
      value.getClass();
  if (payloadCase_ == 1102
          && payload_ != Rpc.GetConnectionsRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetConnectionsRequestMessage.newBuilder((Rpc.GetConnectionsRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1102;
    }
    /**
     * <code>.raldelor.GetConnectionsRequestMessage getConnectionsRequest = 1102;</code>
     */
    private void clearGetConnectionsRequest() {
      if (payloadCase_ == 1102) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    /**
     * <code>.raldelor.GetSystemInfoRequestMessage getSystemInfoRequest = 1104;</code>
     */
    @java.lang.Override
    public boolean hasGetSystemInfoRequest() {
      return payloadCase_ == 1104;
    }
    /**
     * <code>.raldelor.GetSystemInfoRequestMessage getSystemInfoRequest = 1104;</code>
     */
    @java.lang.Override
    public Rpc.GetSystemInfoRequestMessage getGetSystemInfoRequest() {
      if (payloadCase_ == 1104) {
         return (Rpc.GetSystemInfoRequestMessage) payload_;
      }
      return Rpc.GetSystemInfoRequestMessage.getDefaultInstance();
    }
    /**
     * <code>.raldelor.GetSystemInfoRequestMessage getSystemInfoRequest = 1104;</code>
     */
    private void setGetSystemInfoRequest(Rpc.GetSystemInfoRequestMessage value) {
      value.getClass();
   payload_ = value;
      payloadCase_ = 1104;
    }
    /**
     * <code>.raldelor.GetSystemInfoRequestMessage getSystemInfoRequest = 1104;</code>
     */
    private void mergeGetSystemInfoRequest(Rpc.GetSystemInfoRequestMessage value) {
      value.getClass();
  if (payloadCase_ == 1104
          && payload_ != Rpc.GetSystemInfoRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetSystemInfoRequestMessage.newBuilder((Rpc.GetSystemInfoRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1104;
    }
    /**
     * <code>.raldelor.GetSystemInfoRequestMessage getSystemInfoRequest = 1104;</code>
     */
    private void clearGetSystemInfoRequest() {
      if (payloadCase_ == 1104) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    /**
     * <code>.raldelor.GetFeeEstimateRequestMessage getFeeEstimateRequest = 1106;</code>
     */
    @java.lang.Override
    public boolean hasGetFeeEstimateRequest() {
      return payloadCase_ == 1106;
    }
    /**
     * <code>.raldelor.GetFeeEstimateRequestMessage getFeeEstimateRequest = 1106;</code>
     */
    @java.lang.Override
    public Rpc.GetFeeEstimateRequestMessage getGetFeeEstimateRequest() {
      if (payloadCase_ == 1106) {
         return (Rpc.GetFeeEstimateRequestMessage) payload_;
      }
      return Rpc.GetFeeEstimateRequestMessage.getDefaultInstance();
    }
    /**
     * <code>.raldelor.GetFeeEstimateRequestMessage getFeeEstimateRequest = 1106;</code>
     */
    private void setGetFeeEstimateRequest(Rpc.GetFeeEstimateRequestMessage value) {
      value.getClass();
   payload_ = value;
      payloadCase_ = 1106;
    }
    /**
     * <code>.raldelor.GetFeeEstimateRequestMessage getFeeEstimateRequest = 1106;</code>
     */
    private void mergeGetFeeEstimateRequest(Rpc.GetFeeEstimateRequestMessage value) {
      value.getClass();
  if (payloadCase_ == 1106
          && payload_ != Rpc.GetFeeEstimateRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetFeeEstimateRequestMessage.newBuilder((Rpc.GetFeeEstimateRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1106;
    }
    /**
     * <code>.raldelor.GetFeeEstimateRequestMessage getFeeEstimateRequest = 1106;</code>
     */
    private void clearGetFeeEstimateRequest() {
      if (payloadCase_ == 1106) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    /**
     * <code>.raldelor.GetFeeEstimateExperimentalRequestMessage getFeeEstimateExperimentalRequest = 1108;</code>
     */
    @java.lang.Override
    public boolean hasGetFeeEstimateExperimentalRequest() {
      return payloadCase_ == 1108;
    }
    /**
     * <code>.raldelor.GetFeeEstimateExperimentalRequestMessage getFeeEstimateExperimentalRequest = 1108;</code>
     */
    @java.lang.Override
    public Rpc.GetFeeEstimateExperimentalRequestMessage getGetFeeEstimateExperimentalRequest() {
      if (payloadCase_ == 1108) {
         return (Rpc.GetFeeEstimateExperimentalRequestMessage) payload_;
      }
      return Rpc.GetFeeEstimateExperimentalRequestMessage.getDefaultInstance();
    }
    /**
     * <code>.raldelor.GetFeeEstimateExperimentalRequestMessage getFeeEstimateExperimentalRequest = 1108;</code>
     */
    private void setGetFeeEstimateExperimentalRequest(Rpc.GetFeeEstimateExperimentalRequestMessage value) {
      value.getClass();
   payload_ = value;
      payloadCase_ = 1108;
    }
    /**
     * <code>.raldelor.GetFeeEstimateExperimentalRequestMessage getFeeEstimateExperimentalRequest = 1108;</code>
     */
    private void mergeGetFeeEstimateExperimentalRequest(Rpc.GetFeeEstimateExperimentalRequestMessage value) {
      value.getClass();
  if (payloadCase_ == 1108
          && payload_ != Rpc.GetFeeEstimateExperimentalRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetFeeEstimateExperimentalRequestMessage.newBuilder((Rpc.GetFeeEstimateExperimentalRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1108;
    }
    /**
     * <code>.raldelor.GetFeeEstimateExperimentalRequestMessage getFeeEstimateExperimentalRequest = 1108;</code>
     */
    private void clearGetFeeEstimateExperimentalRequest() {
      if (payloadCase_ == 1108) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    /**
     * <code>.raldelor.GetCurrentBlockColorRequestMessage getCurrentBlockColorRequest = 1110;</code>
     */
    @java.lang.Override
    public boolean hasGetCurrentBlockColorRequest() {
      return payloadCase_ == 1110;
    }
    /**
     * <code>.raldelor.GetCurrentBlockColorRequestMessage getCurrentBlockColorRequest = 1110;</code>
     */
    @java.lang.Override
    public Rpc.GetCurrentBlockColorRequestMessage getGetCurrentBlockColorRequest() {
      if (payloadCase_ == 1110) {
         return (Rpc.GetCurrentBlockColorRequestMessage) payload_;
      }
      return Rpc.GetCurrentBlockColorRequestMessage.getDefaultInstance();
    }
    /**
     * <code>.raldelor.GetCurrentBlockColorRequestMessage getCurrentBlockColorRequest = 1110;</code>
     */
    private void setGetCurrentBlockColorRequest(Rpc.GetCurrentBlockColorRequestMessage value) {
      value.getClass();
   payload_ = value;
      payloadCase_ = 1110;
    }
    /**
     * <code>.raldelor.GetCurrentBlockColorRequestMessage getCurrentBlockColorRequest = 1110;</code>
     */
    private void mergeGetCurrentBlockColorRequest(Rpc.GetCurrentBlockColorRequestMessage value) {
      value.getClass();
  if (payloadCase_ == 1110
          && payload_ != Rpc.GetCurrentBlockColorRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetCurrentBlockColorRequestMessage.newBuilder((Rpc.GetCurrentBlockColorRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1110;
    }
    /**
     * <code>.raldelor.GetCurrentBlockColorRequestMessage getCurrentBlockColorRequest = 1110;</code>
     */
    private void clearGetCurrentBlockColorRequest() {
      if (payloadCase_ == 1110) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    /**
     * <code>.raldelor.GetUtxoReturnAddressRequestMessage getUtxoReturnAddressRequest = 1112;</code>
     */
    @java.lang.Override
    public boolean hasGetUtxoReturnAddressRequest() {
      return payloadCase_ == 1112;
    }
    /**
     * <code>.raldelor.GetUtxoReturnAddressRequestMessage getUtxoReturnAddressRequest = 1112;</code>
     */
    @java.lang.Override
    public Rpc.GetUtxoReturnAddressRequestMessage getGetUtxoReturnAddressRequest() {
      if (payloadCase_ == 1112) {
         return (Rpc.GetUtxoReturnAddressRequestMessage) payload_;
      }
      return Rpc.GetUtxoReturnAddressRequestMessage.getDefaultInstance();
    }
    /**
     * <code>.raldelor.GetUtxoReturnAddressRequestMessage getUtxoReturnAddressRequest = 1112;</code>
     */
    private void setGetUtxoReturnAddressRequest(Rpc.GetUtxoReturnAddressRequestMessage value) {
      value.getClass();
   payload_ = value;
      payloadCase_ = 1112;
    }
    /**
     * <code>.raldelor.GetUtxoReturnAddressRequestMessage getUtxoReturnAddressRequest = 1112;</code>
     */
    private void mergeGetUtxoReturnAddressRequest(Rpc.GetUtxoReturnAddressRequestMessage value) {
      value.getClass();
  if (payloadCase_ == 1112
          && payload_ != Rpc.GetUtxoReturnAddressRequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetUtxoReturnAddressRequestMessage.newBuilder((Rpc.GetUtxoReturnAddressRequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1112;
    }
    /**
     * <code>.raldelor.GetUtxoReturnAddressRequestMessage getUtxoReturnAddressRequest = 1112;</code>
     */
    private void clearGetUtxoReturnAddressRequest() {
      if (payloadCase_ == 1112) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    /**
     * <code>.raldelor.GetVirtualChainFromBlockV2RequestMessage getVirtualChainFromBlockV2Request = 1114;</code>
     */
    @java.lang.Override
    public boolean hasGetVirtualChainFromBlockV2Request() {
      // As with every member, this is the only evidence of which request is carried. Messages have
      // no separate tag field.
      return payloadCase_ == 1114;
    }
    /**
     * <code>.raldelor.GetVirtualChainFromBlockV2RequestMessage getVirtualChainFromBlockV2Request = 1114;</code>
     */
    @java.lang.Override
    public Rpc.GetVirtualChainFromBlockV2RequestMessage getGetVirtualChainFromBlockV2Request() {
      if (payloadCase_ == 1114) {
         return (Rpc.GetVirtualChainFromBlockV2RequestMessage) payload_;
      }
      return Rpc.GetVirtualChainFromBlockV2RequestMessage.getDefaultInstance();
    }
    /**
     * <code>.raldelor.GetVirtualChainFromBlockV2RequestMessage getVirtualChainFromBlockV2Request = 1114;</code>
     */
    private void setGetVirtualChainFromBlockV2Request(Rpc.GetVirtualChainFromBlockV2RequestMessage value) {
      value.getClass();
   payload_ = value;
      payloadCase_ = 1114;
    }
    /**
     * <code>.raldelor.GetVirtualChainFromBlockV2RequestMessage getVirtualChainFromBlockV2Request = 1114;</code>
     */
    private void mergeGetVirtualChainFromBlockV2Request(Rpc.GetVirtualChainFromBlockV2RequestMessage value) {
      value.getClass();
  if (payloadCase_ == 1114
          && payload_ != Rpc.GetVirtualChainFromBlockV2RequestMessage.getDefaultInstance()) {
        payload_ = Rpc.GetVirtualChainFromBlockV2RequestMessage.newBuilder((Rpc.GetVirtualChainFromBlockV2RequestMessage) payload_)
            .mergeFrom(value).buildPartial();
      } else {
        payload_ = value;
      }
      payloadCase_ = 1114;
    }
    /**
     * <code>.raldelor.GetVirtualChainFromBlockV2RequestMessage getVirtualChainFromBlockV2Request = 1114;</code>
     */
    private void clearGetVirtualChainFromBlockV2Request() {
      if (payloadCase_ == 1114) {
        payloadCase_ = 0;
        payload_ = null;
      }
    }

    /**
     * Parses a complete KaspadRequest from the buffer's remaining bytes, using DEFAULT_INSTANCE as
     * the template. Malformed input raises InvalidProtocolBufferException instead of returning a
     * partial message.
     */
    public static KaspadRequest parseFrom(
        java.nio.ByteBuffer data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    /**
     * Same as above, except that extensions known to the registry are parsed as extensions.
     */
    public static KaspadRequest parseFrom(
        java.nio.ByteBuffer data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    /**
     * The ByteString overloads follow the same rules as the ByteBuffer ones. Only the source of
     * the bytes differs.
     */
    public static KaspadRequest parseFrom(
        com.google.protobuf.ByteString data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }
    public static KaspadRequest parseFrom(
        com.google.protobuf.ByteString data,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    /**
     * The whole array is read, from its first byte to its last. There is no offset or length
     * overload here.
     */
    public static KaspadRequest parseFrom(byte[] data)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data);
    }

    /**
     * The shared empty message, with payloadCase_ 0 and payload_ null. The parse methods use it as
     * their template. It is static final, so it exists once the class is initialized, before any
     * parse method can run.
     */
    private static final KaspadRequest DEFAULT_INSTANCE = new KaspadRequest();
  }

}
