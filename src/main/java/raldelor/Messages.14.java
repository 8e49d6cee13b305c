package raldelor;

public final class Messages {

  /**
   * Protobuf type {@code raldelor.KaspadRequest}
   */
  public  static final class KaspadRequest extends
      com.google.protobuf.GeneratedMessageLite<
          KaspadRequest, KaspadRequest.Builder> implements
      KaspadRequestOrBuilder {
    public enum PayloadCase {
      GETCURRENTNETWORKREQUEST(1001),
      SUBMITBLOCKREQUEST(1003),
      GETBLOCKTEMPLATEREQUEST(1005),
      NOTIFYBLOCKADDEDREQUEST(1007),
      GETPEERADDRESSESREQUEST(1010),
      GETSINKREQUEST(1012),
      GETMEMPOOLENTRYREQUEST(1014),
      GETCONNECTEDPEERINFOREQUEST(1016),
      ADDPEERREQUEST(1018),
      SUBMITTRANSACTIONREQUEST(1020),
      NOTIFYVIRTUALCHAINCHANGEDREQUEST(1022),
      GETBLOCKREQUEST(1025),
      GETSUBNETWORKREQUEST(1027),
      GETVIRTUALCHAINFROMBLOCKREQUEST(1029),
      GETBLOCKSREQUEST(1031),
      GETBLOCKCOUNTREQUEST(1033),
      GETBLOCKDAGINFOREQUEST(1035),
      RESOLVEFINALITYCONFLICTREQUEST(1037),
      NOTIFYFINALITYCONFLICTREQUEST(1039),
      GETMEMPOOLENTRIESREQUEST(1043),
      SHUTDOWNREQUEST(1045),
      GETHEADERSREQUEST(1047),
      NOTIFYUTXOSCHANGEDREQUEST(1049),
      GETUTXOSBYADDRESSESREQUEST(1052),
      GETSINKBLUESCOREREQUEST(1054),
      NOTIFYSINKBLUESCORECHANGEDREQUEST(1056),
      BANREQUEST(1059),
      UNBANREQUEST(1061),
      GETINFOREQUEST(1063),
      STOPNOTIFYINGUTXOSCHANGEDREQUEST(1065),
      NOTIFYPRUNINGPOINTUTXOSETOVERRIDEREQUEST(1067),
      STOPNOTIFYINGPRUNINGPOINTUTXOSETOVERRIDEREQUEST(1070),
      ESTIMATENETWORKHASHESPERSECONDREQUEST(1072),
      NOTIFYVIRTUALDAASCORECHANGEDREQUEST(1074),
      GETBALANCEBYADDRESSREQUEST(1077),
      GETBALANCESBYADDRESSESREQUEST(1079),
      NOTIFYNEWBLOCKTEMPLATEREQUEST(1081),
      GETMEMPOOLENTRIESBYADDRESSESREQUEST(1084),
      GETCOINSUPPLYREQUEST(1086),
      PINGREQUEST(1088),
      GETMETRICSREQUEST(1090),
      GETSERVERINFOREQUEST(1092),
      GETSYNCSTATUSREQUEST(1094),
      GETDAASCORETIMESTAMPESTIMATEREQUEST(1096),
      SUBMITTRANSACTIONREPLACEMENTREQUEST(1100),
      GETCONNECTIONSREQUEST(1102),
      GETSYSTEMINFOREQUEST(1104),
      GETFEEESTIMATEREQUEST(1106),
      GETFEEESTIMATEEXPERIMENTALREQUEST(1108),
      GETCURRENTBLOCKCOLORREQUEST(1110),
      GETUTXORETURNADDRESSREQUEST(1112),
      GETVIRTUALCHAINFROMBLOCKV2REQUEST(1114),
      PAYLOAD_NOT_SET(0);
      private final int value;
      private PayloadCase(int value) {
        this.value = value;
      }
      /**
       * @deprecated Use {@link #forNumber(int)} instead.
       */
      @java.lang.Deprecated
      public static PayloadCase valueOf(int value) {
        return forNumber(value);
      }

      public static PayloadCase forNumber(int value) {
        switch (value) {
          case 1001: return GETCURRENTNETWORKREQUEST;
          case 1003: return SUBMITBLOCKREQUEST;
          case 1005: return GETBLOCKTEMPLATEREQUEST;
          case 1007: return NOTIFYBLOCKADDEDREQUEST;
          case 1010: return GETPEERADDRESSESREQUEST;
          case 1012: return GETSINKREQUEST;
          case 1014: return GETMEMPOOLENTRYREQUEST;
          case 1016: return GETCONNECTEDPEERINFOREQUEST;
          case 1018: return ADDPEERREQUEST;
          case 1020: return SUBMITTRANSACTIONREQUEST;
          case 1022: return NOTIFYVIRTUALCHAINCHANGEDREQUEST;
          case 1025: return GETBLOCKREQUEST;
          case 1027: return GETSUBNETWORKREQUEST;
          case 1029: return GETVIRTUALCHAINFROMBLOCKREQUEST;
          case 1031: return GETBLOCKSREQUEST;
          case 1033: return GETBLOCKCOUNTREQUEST;
          case 1035: return GETBLOCKDAGINFOREQUEST;
          case 1037: return RESOLVEFINALITYCONFLICTREQUEST;
          case 1039: return NOTIFYFINALITYCONFLICTREQUEST;
          case 1043: return GETMEMPOOLENTRIESREQUEST;
          case 1045: return SHUTDOWNREQUEST;
          case 1047: return GETHEADERSREQUEST;
          case 1049: return NOTIFYUTXOSCHANGEDREQUEST;
          case 1052: return GETUTXOSBYADDRESSESREQUEST;
          case 1054: return GETSINKBLUESCOREREQUEST;
          case 1056: return NOTIFYSINKBLUESCORECHANGEDREQUEST;
          case 1059: return BANREQUEST;
          case 1061: return UNBANREQUEST;
          case 1063: return GETINFOREQUEST;
          case 1065: return STOPNOTIFYINGUTXOSCHANGEDREQUEST;
          case 1067: return NOTIFYPRUNINGPOINTUTXOSETOVERRIDEREQUEST;
          case 1070: return STOPNOTIFYINGPRUNINGPOINTUTXOSETOVERRIDEREQUEST;
          case 1072: return ESTIMATENETWORKHASHESPERSECONDREQUEST;
          case 1074: return NOTIFYVIRTUALDAASCORECHANGEDREQUEST;
          case 1077: return GETBALANCEBYADDRESSREQUEST;
          case 1079: return GETBALANCESBYADDRESSESREQUEST;
          case 1081: return NOTIFYNEWBLOCKTEMPLATEREQUEST;
          case 1084: return GETMEMPOOLENTRIESBYADDRESSESREQUEST;
          case 1086: return GETCOINSUPPLYREQUEST;
          case 1088: return PINGREQUEST;
          case 1090: return GETMETRICSREQUEST;
          case 1092: return GETSERVERINFOREQUEST;
          case 1094: return GETSYNCSTATUSREQUEST;
          case 1096: return GETDAASCORETIMESTAMPESTIMATEREQUEST;
          case 1100: return SUBMITTRANSACTIONREPLACEMENTREQUEST;
          case 1102: return GETCONNECTIONSREQUEST;
          case 1104: return GETSYSTEMINFOREQUEST;
          case 1106: return GETFEEESTIMATEREQUEST;
          case 1108: return GETFEEESTIMATEEXPERIMENTALREQUEST;
          case 1110: return GETCURRENTBLOCKCOLORREQUEST;
          case 1112: return GETUTXORETURNADDRESSREQUEST;
          case 1114: return GETVIRTUALCHAINFROMBLOCKV2REQUEST;
          case 0: return PAYLOAD_NOT_SET;
          default: return null;
        }
      }
      public int getNumber() {
        return this.value;
      }
    };

    public static KaspadRequest parseFrom(
        byte[] data, com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws com.google.protobuf.InvalidProtocolBufferException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, data, extensionRegistry);
    }
    public static KaspadRequest parseFrom(java.io.InputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static KaspadRequest parseFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static KaspadRequest parseDelimitedFrom(java.io.InputStream input)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input);
    }
    public static KaspadRequest parseDelimitedFrom(
        java.io.InputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return parseDelimitedFrom(DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static KaspadRequest parseFrom(
        com.google.protobuf.CodedInputStream input)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input);
    }
    public static KaspadRequest parseFrom(
        com.google.protobuf.CodedInputStream input,
        com.google.protobuf.ExtensionRegistryLite extensionRegistry)
        throws java.io.IOException {
      return com.google.protobuf.GeneratedMessageLite.parseFrom(
          DEFAULT_INSTANCE, input, extensionRegistry);
    }

    public static Builder newBuilder() {
      return (Builder) DEFAULT_INSTANCE.createBuilder();
    }
    public static Builder newBuilder(KaspadRequest prototype) {
      return (Builder) DEFAULT_INSTANCE.createBuilder(prototype);
    }

    /**
     * Protobuf type {@code raldelor.KaspadRequest}
     */
    public static final class Builder extends
        com.google.protobuf.GeneratedMessageLite.Builder<
          KaspadRequest, Builder> implements
        KaspadRequestOrBuilder {
      // Construct using raldelor.Messages.KaspadRequest.newBuilder()
      private Builder() {
        super(DEFAULT_INSTANCE);
      }


      @java.lang.Override
      public PayloadCase
          getPayloadCase() {
        return instance.getPayloadCase();
      }

      
      public Builder clearPayload() {
        copyOnWrite();
        instance.clearPayload();
        return this;
      }


      /**
       * @return The id.
       */
      @java.lang.Override
      public long getId() {
        return instance.getId();
      }
      /**
       * @param value The id to set.
       * @return This builder for chaining.
       */
      public Builder setId(long value) {
        copyOnWrite();
        instance.setId(value);
        return this;
      }
      /**
       * @return This builder for chaining.
       */
      public Builder clearId() {
        copyOnWrite();
        instance.clearId();
        return this;
      }

      /**
       * <code>.raldelor.GetCurrentNetworkRequestMessage getCurrentNetworkRequest = 1001;</code>
       */
      @java.lang.Override
      public boolean hasGetCurrentNetworkRequest() {
        return instance.hasGetCurrentNetworkRequest();
      }
      /**
       * <code>.raldelor.GetCurrentNetworkRequestMessage getCurrentNetworkRequest = 1001;</code>
       */
      @java.lang.Override
      public Rpc.GetCurrentNetworkRequestMessage getGetCurrentNetworkRequest() {
        return instance.getGetCurrentNetworkRequest();
      }
      /**
       * <code>.raldelor.GetCurrentNetworkRequestMessage getCurrentNetworkRequest = 1001;</code>
       */
      public Builder setGetCurrentNetworkRequest(Rpc.GetCurrentNetworkRequestMessage value) {
        copyOnWrite();
        instance.setGetCurrentNetworkRequest(value);
        return this;
        }
      /**
       * <code>.raldelor.GetCurrentNetworkRequestMessage getCurrentNetworkRequest = 1001;</code>
       */
      public Builder setGetCurrentNetworkRequest(
          Rpc.GetCurrentNetworkRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setGetCurrentNetworkRequest(builderForValue.build());
        return this;
      }
      /**
       * <code>.raldelor.GetCurrentNetworkRequestMessage getCurrentNetworkRequest = 1001;</code>
       */
      public Builder mergeGetCurrentNetworkRequest(Rpc.GetCurrentNetworkRequestMessage value) {
        copyOnWrite();
        instance.mergeGetCurrentNetworkRequest(value);
        return this;
      }
      /**
       * <code>.raldelor.GetCurrentNetworkRequestMessage getCurrentNetworkRequest = 1001;</code>
       */
      public Builder clearGetCurrentNetworkRequest() {
        copyOnWrite();
        instance.clearGetCurrentNetworkRequest();
        return this;
      }

      /**
       * <code>.raldelor.SubmitBlockRequestMessage submitBlockRequest = 1003;</code>
       */
      @java.lang.Override
      public boolean hasSubmitBlockRequest() {
        return instance.hasSubmitBlockRequest();
      }
      /**
       * <code>.raldelor.SubmitBlockRequestMessage submitBlockRequest = 1003;</code>
       */
      @java.lang.Override
      public Rpc.SubmitBlockRequestMessage getSubmitBlockRequest() {
        return instance.getSubmitBlockRequest();
      }
      /**
       * <code>.raldelor.SubmitBlockRequestMessage submitBlockRequest = 1003;</code>
       */
      public Builder setSubmitBlockRequest(Rpc.SubmitBlockRequestMessage value) {
        copyOnWrite();
        instance.setSubmitBlockRequest(value);
        return this;
        }
      /**
       * <code>.raldelor.SubmitBlockRequestMessage submitBlockRequest = 1003;</code>
       */
      public Builder setSubmitBlockRequest(
          Rpc.SubmitBlockRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setSubmitBlockRequest(builderForValue.build());
        return this;
      }
      /**
       * <code>.raldelor.SubmitBlockRequestMessage submitBlockRequest = 1003;</code>
       */
      public Builder mergeSubmitBlockRequest(Rpc.SubmitBlockRequestMessage value) {
        copyOnWrite();
        instance.mergeSubmitBlockRequest(value);
        return this;
      }
      /**
       * <code>.raldelor.SubmitBlockRequestMessage submitBlockRequest = 1003;</code>
       */
      public Builder clearSubmitBlockRequest() {
        copyOnWrite();
        instance.clearSubmitBlockRequest();
        return this;
      }

      /**
       * <code>.raldelor.GetBlockTemplateRequestMessage getBlockTemplateRequest = 1005;</code>
       */
      @java.lang.Override
      public boolean hasGetBlockTemplateRequest() {
        return instance.hasGetBlockTemplateRequest();
      }
      /**
       * <code>.raldelor.GetBlockTemplateRequestMessage getBlockTemplateRequest = 1005;</code>
       */
      @java.lang.Override
      public Rpc.GetBlockTemplateRequestMessage getGetBlockTemplateRequest() {
        return instance.getGetBlockTemplateRequest();
      }
      /**
       * <code>.raldelor.GetBlockTemplateRequestMessage getBlockTemplateRequest = 1005;</code>
       */
      public Builder setGetBlockTemplateRequest(Rpc.GetBlockTemplateRequestMessage value) {
        copyOnWrite();
        instance.setGetBlockTemplateRequest(value);
        return this;
        }
      /**
       * <code>.raldelor.GetBlockTemplateRequestMessage getBlockTemplateRequest = 1005;</code>
       */
      public Builder setGetBlockTemplateRequest(
          Rpc.GetBlockTemplateRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setGetBlockTemplateRequest(builderForValue.build());
        return this;
      }
      /**
       * <code>.raldelor.GetBlockTemplateRequestMessage getBlockTemplateRequest = 1005;</code>
       */
      public Builder mergeGetBlockTemplateRequest(Rpc.GetBlockTemplateRequestMessage value) {
        copyOnWrite();
        instance.mergeGetBlockTemplateRequest(value);
        return this;
      }
      /**
       * <code>.raldelor.GetBlockTemplateRequestMessage getBlockTemplateRequest = 1005;</code>
       */
      public Builder clearGetBlockTemplateRequest() {
        copyOnWrite();
        instance.clearGetBlockTemplateRequest();
        return this;
      }

      /**
       * <code>.raldelor.NotifyBlockAddedRequestMessage notifyBlockAddedRequest = 1007;</code>
       */
      @java.lang.Override
      public boolean hasNotifyBlockAddedRequest() {
        return instance.hasNotifyBlockAddedRequest();
      }
      /**
       * <code>.raldelor.NotifyBlockAddedRequestMessage notifyBlockAddedRequest = 1007;</code>
       */
      @java.lang.Override
      public Rpc.NotifyBlockAddedRequestMessage getNotifyBlockAddedRequest() {
        return instance.getNotifyBlockAddedRequest();
      }
      /**
       * <code>.raldelor.NotifyBlockAddedRequestMessage notifyBlockAddedRequest = 1007;</code>
       */
      public Builder setNotifyBlockAddedRequest(Rpc.NotifyBlockAddedRequestMessage value) {
        copyOnWrite();
        instance.setNotifyBlockAddedRequest(value);
        return this;
        }
      /**
       * <code>.raldelor.NotifyBlockAddedRequestMessage notifyBlockAddedRequest = 1007;</code>
       */
      public Builder setNotifyBlockAddedRequest(
          Rpc.NotifyBlockAddedRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setNotifyBlockAddedRequest(builderForValue.build());
        return this;
      }
      /**
       * <code>.raldelor.NotifyBlockAddedRequestMessage notifyBlockAddedRequest = 1007;</code>
       */
      public Builder mergeNotifyBlockAddedRequest(Rpc.NotifyBlockAddedRequestMessage value) {
        copyOnWrite();
        instance.mergeNotifyBlockAddedRequest(value);
        return this;
      }
      /**
       * <code>.raldelor.NotifyBlockAddedRequestMessage notifyBlockAddedRequest = 1007;</code>
       */
      public Builder clearNotifyBlockAddedRequest() {
        copyOnWrite();
        instance.clearNotifyBlockAddedRequest();
        return this;
      }

      /**
       * <code>.raldelor.GetPeerAddressesRequestMessage getPeerAddressesRequest = 1010;</code>
       */
      @java.lang.Override
      public boolean hasGetPeerAddressesRequest() {
        return instance.hasGetPeerAddressesRequest();
      }
      /**
       * <code>.raldelor.GetPeerAddressesRequestMessage getPeerAddressesRequest = 1010;</code>
       */
      @java.lang.Override
      public Rpc.GetPeerAddressesRequestMessage getGetPeerAddressesRequest() {
        return instance.getGetPeerAddressesRequest();
      }
      /**
       * <code>.raldelor.GetPeerAddressesRequestMessage getPeerAddressesRequest = 1010;</code>
       */
      public Builder setGetPeerAddressesRequest(Rpc.GetPeerAddressesRequestMessage value) {
        copyOnWrite();
        instance.setGetPeerAddressesRequest(value);
        return this;
        }
      /**
       * <code>.raldelor.GetPeerAddressesRequestMessage getPeerAddressesRequest = 1010;</code>
       */
      public Builder setGetPeerAddressesRequest(
          Rpc.GetPeerAddressesRequestMessage.Builder builderForValue) {
        copyOnWrite();
        instance.setGetPeerAddressesRequest(builderForValue.build());
        return this;
      }
    }
    @java.lang.Override
    @java.lang.SuppressWarnings({"unchecked", "fallthrough"})
    protected final java.lang.Object dynamicMethod(
        com.google.protobuf.GeneratedMessageLite.MethodToInvoke method,
        java.lang.Object arg0, java.lang.Object arg1) {
      switch (method) {
        case NEW_MUTABLE_INSTANCE: {
          return new KaspadRequest();
        }
        case NEW_BUILDER: {
          return new Builder();
        }
        case BUILD_MESSAGE_INFO: {
            java.lang.Object[] objects = new java.lang.Object[] {
              "payload_",
              "payloadCase_",
              "id_",
              Rpc.GetCurrentNetworkRequestMessage.class,
              Rpc.SubmitBlockRequestMessage.class,
              Rpc.GetBlockTemplateRequestMessage.class,
              Rpc.NotifyBlockAddedRequestMessage.class,
              Rpc.GetPeerAddressesRequestMessage.class,
              Rpc.GetSinkRequestMessage.class,
              Rpc.GetMempoolEntryRequestMessage.class,
              Rpc.GetConnectedPeerInfoRequestMessage.class,
              Rpc.AddPeerRequestMessage.class,
              Rpc.SubmitTransactionRequestMessage.class,
              Rpc.NotifyVirtualChainChangedRequestMessage.class,
              Rpc.GetBlockRequestMessage.class,
              Rpc.GetSubnetworkRequestMessage.class,
              Rpc.GetVirtualChainFromBlockRequestMessage.class,
              Rpc.GetBlocksRequestMessage.class,
              Rpc.GetBlockCountRequestMessage.class,
              Rpc.GetBlockDagInfoRequestMessage.class,
              Rpc.ResolveFinalityConflictRequestMessage.class,
              Rpc.NotifyFinalityConflictRequestMessage.class,
              Rpc.GetMempoolEntriesRequestMessage.class,
              Rpc.ShutdownRequestMessage.class,
              Rpc.GetHeadersRequestMessage.class,
              Rpc.NotifyUtxosChangedRequestMessage.class,
              Rpc.GetUtxosByAddressesRequestMessage.class,
              Rpc.GetSinkBlueScoreRequestMessage.class,
              Rpc.NotifySinkBlueScoreChangedRequestMessage.class,
              Rpc.BanRequestMessage.class,
              Rpc.UnbanRequestMessage.class,
              Rpc.GetInfoRequestMessage.class,
              Rpc.StopNotifyingUtxosChangedRequestMessage.class,
              Rpc.NotifyPruningPointUtxoSetOverrideRequestMessage.class,
              Rpc.StopNotifyingPruningPointUtxoSetOverrideRequestMessage.class,
              Rpc.EstimateNetworkHashesPerSecondRequestMessage.class,
              Rpc.NotifyVirtualDaaScoreChangedRequestMessage.class,
              Rpc.GetBalanceByAddressRequestMessage.class,
              Rpc.GetBalancesByAddressesRequestMessage.class,
              Rpc.NotifyNewBlockTemplateRequestMessage.class,
              Rpc.GetMempoolEntriesByAddressesRequestMessage.class,
              Rpc.GetCoinSupplyRequestMessage.class,
              Rpc.PingRequestMessage.class,
              Rpc.GetMetricsRequestMessage.class,
              Rpc.GetServerInfoRequestMessage.class,
              Rpc.GetSyncStatusRequestMessage.class,
              Rpc.GetDaaScoreTimestampEstimateRequestMessage.class,
              Rpc.SubmitTransactionReplacementRequestMessage.class,
              Rpc.GetConnectionsRequestMessage.class,
              Rpc.GetSystemInfoRequestMessage.class,
              Rpc.GetFeeEstimateRequestMessage.class,
              Rpc.GetFeeEstimateExperimentalRequestMessage.class,
              Rpc.GetCurrentBlockColorRequestMessage.class,
              Rpc.GetUtxoReturnAddressRequestMessage.class,
              Rpc.GetVirtualChainFromBlockV2RequestMessage.class,
            };
            java.lang.String info =
                "\u00005\u0001\0e\u045a5\0\0\0e\u0003\u03e9<\0\u03eb<\0\u03ed<\0\u03ef<\0\u03f2<\0\u03f4<\0\u03f6<\0\u03f8<\0\u03fa<\0\u03fc<\0\u03fe<\0\u0401<\0\u0403<\0\u0405<\0\u0407<\0\u0409<\0\u040b<\0\u040d<\0\u040f<\0\u0413<\0\u0415<\0\u0417<\0\u0419<\0\u041c<\0\u041e<\0\u0420<\0\u0423<\0\u0425<\0\u0427<\0\u0429<\0\u042b<\0\u042e<\0\u0430<\0\u0432<\0\u0435<\0\u0437<\0\u0439<\0\u043c<\0\u043e<\0\u0440<\0\u0442<\0\u0444<\0\u0446<\0\u0448<\0\u044c<\0\u044e<\0\u0450<\0\u0452<\0\u0454<\0\u0456<\0\u0458<\0\u045a<\0";
            return newMessageInfo(DEFAULT_INSTANCE, info, objects);
        }
        case GET_DEFAULT_INSTANCE: {
          return DEFAULT_INSTANCE;
        }
        case GET_PARSER: {
          com.google.protobuf.Parser<KaspadRequest> parser = 
              PARSER;
          if (parser == null) {
            synchronized (KaspadRequest.class) {
              parser = PARSER; 
              if (parser == null) {
                parser =
                                      new DefaultInstanceBasedParser<KaspadRequest>(
                                          DEFAULT_INSTANCE);
                PARSER = parser;
              }
            }
          }
          return parser;
      }
    case GET_MEMOIZED_IS_INITIALIZED: {
        return (byte) 1;
      }
    }
    throw new NullPointerException();
    }


    private static final KaspadRequest DEFAULT_INSTANCE = new KaspadRequest();

    public static KaspadRequest getDefaultInstance() {
      return DEFAULT_INSTANCE;
    }

    private static volatile com.google.protobuf.Parser<KaspadRequest> PARSER;

    public static com.google.protobuf.Parser<KaspadRequest> parser() {
      return DEFAULT_INSTANCE.getParserForType();
    }
  }

}
