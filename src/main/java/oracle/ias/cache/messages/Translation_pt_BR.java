/*
 * Supplies Brazilian Portuguese text for the cache's error and status messages, keyed by the short
 * codes in the table below. Because the class extends ListResourceBundle, ResourceBundle.getBundle
 * can load it for a pt_BR locale when asked for the base name Translation in this package. The
 * base class turns the table returned by getContents into a lookup map the first time a key is
 * requested. Keys absent here are looked up in the parent bundles for less specific locales, and a
 * key found in none of them raises MissingResourceException.
 */
package oracle.ias.cache.messages;

import java.util.ListResourceBundle;

/**
 * Lookups go through the inherited getString or getObject; the class adds nothing beyond naming
 * the locale and supplying the table.
 */
public class Translation_pt_BR extends ListResourceBundle {

    /**
     * Each row is a pair of key then translated text, and neither may be null, since the base
     * class builds its map from these rows and rejects nulls. If a key appeared twice, the later
     * row would overwrite the earlier one in that map. Several values end in a colon and a space,
     * or start with spaces. That whitespace is part of the returned text, so anything joined to
     * them keeps its separation; trimming it would run words together.
     */
    static final Object[][] contents = {
			{"EXPLOAD", "Foi detectada uma exceção no Callback de Carga}"},
			{"EXPVERIFY", "Foi detectada uma exceção no Callback de Verificação"},
			{"EXPINTERNAL", "Erro interno no Cache"},
			{"EXPDISKCACHE", "Erro no Cache do Disco"},
			{"EXPDISKLOCK", "Erro ao bloquear o Cache do Disco"},
			{"EXPDISKMDFILE", "O arquivo de metadados do Cache do Disco está danificado."},
			{"EXPBADID", "ID de Objeto Incorreto"},
			{"EXPBADHANDLE", "Handle inválido"},
			{"EXPINVALID", "Objeto inválido"},
			{"EXPNEGATIVE", "número negativo"},
			{"EXPNEGREFCNT", "contagem de referência negativa"},
			{"EXPGRPLOOP", "Um grupo não pode pertencer a si mesmo"},
			{"EXPNOLOAD", "O objeto do loader não foi encontrado."},
			{"EXPCONWAIT", "Exceção ao aguardar uma condição"},
			{"EXPNOTIMPEVENT", "O evento especificado não é suportado."},
			{"EXPFULL", "O cache está cheio."},
			{"EXPRFULL", "A região está cheia."},
			{"EXPNA", "O cache não está disponível."},
			{"EXPNCNA", "O cache nomeado não está disponível."},
			{"EXPDISKNA", "O cache do disco não está disponível."},
			{"EXPPRIV", "O chamador deve ser o proprietário do objeto para poder executar o método."},
			{"EXPGUSE", "Foi detectada uma inconsistência no uso de um grupo."},
			{"EXPINVALARG", "Um dos argumentos especificados não é válido"},
			{"EXPINVALGRP", "O grupo especificado não é válido"},
			{"EXPINVALHDL", "O handle que está sendo usado não é válido."},
			{"EXPINVALOBJ", "O objeto acessado não é válido."},
			{"EXPLDCONFL", "Ocorreu um conflito durante o carregamento (como uma tentativa de atualizar um objeto enquanto ele estava sendo carregado)."},
			{"EXPNETOFF", "O sistema de mensagens do cache está off-line"},
			{"EXPNOTPOOL", "O objeto não é um pool"},
			{"EXPPOOLEMPTY", "No momento, não há objetos disponíveis no pool."},
			{"EXPNORETROBJ", "Não é possível recuperar o objeto"},
			{"EXPNOIMPL", "Esta funcionalidade não está implementada."},
			{"EXPNULLOBJ", "O objeto atual é nulo"},
			{"EXPNULLOBJNAM", "O nome do objeto ou do grupo é nulo."},
			{"EXPOBJEXISTS", "Já existe um objeto com o mesmo nome"},
			{"EXPOBJNFOUND", "O seguinte objeto não foi encontrado: "},
			{"EXPOBJNOSYNC", "O objeto ou o grupo não está sincronizado: "},
			{"EXPNOREGION", "região não encontrada"},
			{"EXPNOGROUP", "grupo não encontrado"},
			{"EXPRESPFAIL", "Ocorreu uma falha durante a operação solicitada em um cache remoto."},
			{"EXPCANTCREATE", " Não é possível criar o objeto ou arquivo "},
			{"EXPBASEEXCEPT", "A exceção básica é:"},
			{"EXPEXCEPTIONIN", "Ocorreu uma exceção no método"},
			{"EXPATTRSET", "O seguinte objeto já foi definido:"},
			{"EXPINVALUPDATE", "Não é possível aplicar a atualização a DiskObject"},
			{"EXPNOTOWNER", "Este objeto está sincronizado; getOwnership deve ser chamado antes de executar este método em: "},
			{"EXPSYNCDESTROYED", "Este objeto sincronizado foi destruído. Esta operação não é mais válida para: "},
			{"EXPREDEFINELOCAL", "Este objeto já existe no cache como um objeto de disco distribuído. Não é possível redefini-lo como objeto local:"},
			{"EXPREMCACHENFOUND", "O seguinte cache remoto não foi encontrado: "},
			{"EXP_INVALID_SSLCONF", "Configuração SSL inválida; keystore ou storepass não foram encontrados."},
			{"EXP_GRP_INTERNAL", "Erro interno de comunicação do grupo.  "},
			{"EXP_GRP_INVALIDADDR", "Endereço de destino inválido."},
			{"EXP_GRP_BASE", "Exceção de comunicação do grupo; exceção básica:  "},
			{"EXP_GRP_INVALIDCHANNEL", "Estado de canal inválido"},
			{"EXP_GRP_VIEWINFOEMPTY", "As informações sobre a view estão vazias."},
			{"EXP_GRP_VIEWNULL", "A view é nula."},
			{"EXP_GRP_NOLOCALHOST", "Não é possível obter o endereço do host local."},
			{"EXP_GRP_PORTINUSE", "A porta de rede está em uso."},
			{"EXP_GRP_SOCKETINITFAIL", "Não é possível inicializar o soquete."},
			{"EXP_GRP_INVALIDPAR", "Parâmetro inválido."},
			{"EXP_GRP_NULLPOINTER", "Ponteiro NULL inválido."},
			{"EXP_GRP_REPLYISNULL", "Informações de resposta vazias."},
			{"EXP_GRP_NOCONNECTION", "Não há conexão de rede com  "},
			{"EXP_GRP_NOGROUPINFO", "Informações sobre a view inválidas."},
			{"EXP_GRP_NOTINITIALIZED", "A camada de comunicação do grupo está encerrada ou não foi inicializada adequadamente."},
			{"EXP_GRP_WRONG_MODE", "A transferência de arquivos não é suportada no modo de fluxo de objetos; alterne para o modo de transferência HTTP e tente novamente."},
			{"EXP_GRP_INVALID_STREAM", "InputStream não é válido. "},
			{"EXP_GRP_INVALID_HTTP", "A solicitação http não é válida."},
			{"EXP_GRP_CON_TERMINATED", "O fluxo de entrada de soquete está fechado."},

		{"EXP_GRP_SSL_PROVIDER_INSTANTIATION", " Não é possível instanciar o provedor de SSL: "},
		{"EXP_GRP_SSL_PROVIDER_CLASSNOTFOUND", " Provedor de SSL não encontrado: "},
		{"EXP_GRP_SSL_PROVIDER_CLASSCAST", "   não é uma instância de java.security.Provider"},
		{"EXP_GRP_SSL_CONFIG", "Informações inválidas sobre a Configuração SSL."},
		{"EXP_GRP_SSL_SSOCKET", " Falha ao criar SSLServerSocket."},
		{"EXP_GRP_SSL_SOCKET", " Falha ao criar SSLSocket."},

			{"EXPNAMEDCACHEDEST", "Não foi possível destruir o cache nomeado"},
			{"EXPBADNAME", "Um nome de cache nomeado não pode conter um separador de regiões"}

	};


    /**
     * ListResourceBundle calls this when its lookup map is first needed, so the rows returned here
     * become the messages that every later lookup on this instance sees.
     */
    public Object[][] getContents() {
		// Returns the shared static table, so every instance of this bundle exposes the same rows.
		return contents;
    }

}
